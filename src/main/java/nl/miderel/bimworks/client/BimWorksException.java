package nl.miderel.bimworks.client;

import nl.garririo.backplanepublic.common.ErrorCode;
import nl.garririo.backplanepublic.common.ExecuteException;

/**
 * The single checked exception of the client's calls: wraps a server error, or names a local
 * failure by its error code.
 */
public class BimWorksException extends Exception {
    public BimWorksException(ExecuteException e) {
        super(e.getMessage(), e);
    }

    public BimWorksException(ErrorCode errorCode) {
        super(errorCode.getMessage());
    }
}
