package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

/**
 * Interface that all results/responses should implement.
 */
public interface UpdateInterface {

    /**
     * Get the id associated with this interrupt.
     * @return
     */
    String getId();

    /**
     * This method should return the interrupt as a byte array for the client, where both the id and data (specific to
     * a certain {@code ResponseType}) are included.
     *
     * @return
     */
    byte[] toMessageBytes();
    /**
     * Implementations that need JSON output must override this; the default throws
     * UnsupportedOperationException.
     */
    default void toJson(JsonGenerator jsonGenerator) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Factory method for an interrupt from the specified byte array; this default always returns null.
     *
     * @param messageBytes  Byte array with the id, responsetype, and data
     * @return  always null
     */
    static UpdateInterface create(byte[] messageBytes) {
        // Being static, this is neither inherited nor overridden by implementations; a class's own
        // create must be called through that class.
        return null;
    }

    /**
     * Whether this interrupt can be streamed. By default it cannot, unless this method is overridden.
     *
     * @return  If this interrupt can be streamed
     */
    default boolean canBeStreamed() {
        return false;
    }

    /**
     * Get the {@code ResponseType} associated with this interrupt.
     *
     * @return
     */
    ResponseType getResponseType();

    /**
     * Get the subtype associated with this interrupt, if there is any.
     *
     * @return
     */
    String getSubType();

    /**
     * Get whether this Interrupt is debug-related.
     *
     * @return  debug-info related or not
     */
    boolean isDebug();

    /**
     * Method to set whether an Interrupt is debug-related.
     *
     * @param debug
     */
    void setDebug(boolean debug);
}
