/*
 * Declares the contract for routing responses to end points. Interest is registered and
 * unregistered by response type, registration, request id, recipient and session; route hands one
 * update over for delivery. unregisterEndPoint drops an end point as a whole, and
 * listPublicListeners queries routing records by response type, type and topic. Only register
 * declares the checked ResponseRouterException.
 */
package nl.garririo.backplanepublic.common.library;

import java.util.UUID;

import nl.garririo.backplanepublic.common.EndPointId;
import nl.garririo.backplanepublic.common.Registration;
import nl.garririo.backplanepublic.common.ResponseType;
import nl.garririo.backplanepublic.common.RoutingRecord;
import nl.garririo.backplanepublic.common.Session;
import nl.garririo.backplanepublic.common.UpdateInterface;

public interface ResponseRouterInterface {

    void register(String responseType, Registration registration, UUID requestId,
            EndPointId recipient, Session session) throws ResponseRouterException;

    void unregister(String responseType, Registration registration, UUID requestId,
            EndPointId recipient, Session session);

    void route(UpdateInterface response);

    void unregisterEndPoint(EndPointId endPointId);

    Iterable<RoutingRecord> listPublicListeners(String responseType, ResponseType type,
            String topic);

}
