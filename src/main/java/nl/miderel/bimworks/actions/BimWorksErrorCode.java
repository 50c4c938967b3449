/*
 * Defines the numeric error codes the application reports through the ErrorCode interface. Each
 * constant carries a fixed integer and uses its own constant name as its message. A lookup table
 * built once when the class loads maps each integer back to its constant, so fromCode can turn a
 * received number into the enum. The numbers do not follow declaration order and skip values such
 * as 13 and 21, so lookups go through the map rather than ordinal().
 */
package nl.miderel.bimworks.actions;

import java.util.HashMap;
import java.util.Map;

import nl.garririo.backplanepublic.common.ErrorCode;

public enum BimWorksErrorCode implements ErrorCode {
    /**
     * Each number must stay unique: a repeated code would make the later constant overwrite the
     * earlier one in MAP.
     */
    INSUFFICIENT_RESOURCES(1),
    NO_ACCOUNT_ID(2),
    ACCOUNT_NOT_FOUND(3),
    SLOT_NOT_FOUND(4),
    SLOT_NOT_AVAILABLE(5),
    SLOT_EXTENSION_NOT_FOUND(6),
    ALREADY_PAID(7),
    TOKEN_NOT_FOUND(8),
    NO_STREAM(9),
    INVALID_CERTIFICATE_FILE(10),
    TRANSACTION_NOT_FOUND(11),
    CREDIT_BUY_NOT_FOUND(12),
    PARENT_NODE_NOT_FOUND(14),
    MISSING_EXPECTED_PARENT_NODE(15),
    DATABASE_ERROR(16),
    JSON_PARSE_ERROR(17),
    IO_EXCEPTION(18),
    DATAMANGER_NODE_ALREADY_EXISTS(19),
    NO_PROJECT(20),
    PROTOCOL_EXCEPTION(22),
    SEARCH_ERROR(23),
    PREVIOUS_VERSION_THE_SAME(24),
    DIFFERENT_FILENAME(25),
    NO_HASH_IN_REQUEST(26),
    UNKNOWN_IFC_SCHEMA(27),
    INTERNAL_ERROR(28),
    UNSUPPORTED_SCHEMA_EXCEPTION(29),
    INVALID_HMAC_FOR_QUERY(30),
    MODEL_IDENTIFIER_VALIDATION_EXCEPTION(31),
    UNKNOWN_NODE_TYPE(32),
    INVALID_API_TOKEN(33),
    NO_ORGANIZATION(34),
    NO_RIGHTS_ON_ORGANIZATION(35),
    NO_RIGHTS(36),
    TOKEN_EXPIRED(37),
    INVALID_AUTHORIZATION(38),
    INVITE_NOT_FOUND(39),
    INVITE_EXPIRED(40),
    INVITE_ALREADY_ACCEPTED(62), // 41 is NODE_NOT_FOUND's code
    NODE_NOT_FOUND(41),
    NO_DEMO_NODE(42),
    EXPECTED_EXACTLY_ONE_MODEL(43),
    NO_ROOT_NODE_UUID(44),
    MODEL_NOT_FOUND(45),
    INVALID_MODEL_IDENTIFIER(46),
    UNSUPPORTED_QUERY_VERSION(47),
    INVALID_BIM_QUERY(48),
    MODEL_FILE_NOT_FOUND(49),
    NODE_VERSION_NOT_FOUND(50),
    CANNOT_UNDELETE_NAME_CONFLICT(51),
    NO_3D_RENDERER(52),
    ONLY_WORKS_WITH_ONE_MODEL(53),
    NO_GEOMETRY(54),
    NO_GEO_REFERENCE(55),
    NOT_A_FOLDER_NODE(56),
    ZERO_MODELS_NOT_ALLOWED(57),
    DEPRECATED(58),
    CANNOT_EXPORT_BCF_FOR_THIS_CHECK (59),
    NO_ELASTIC_SEARCH_CONFIGURED (60),
    INVALID_QID (61);
  
    private int code;

    private BimWorksErrorCode(int code) {
        this.code = code;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        // The message is the constant's name, so NO_STREAM reports "NO_STREAM"; renaming a
        // constant changes what callers receive.
        return name();
    }

    /**
     * Declared above the static block so it is already created when that block fills it.
     */
    private static final Map<Integer, BimWorksErrorCode> MAP = new HashMap<Integer, BimWorksErrorCode>();

    static {
        // Runs after all constants exist, adding one entry per constant.
        for (BimWorksErrorCode errorCode : BimWorksErrorCode.values()) {
            MAP.put(errorCode.getCode(), errorCode);
        }
    }

    /**
     * fromCode(41) returns NODE_NOT_FOUND, while fromCode(13) returns null because no constant
     * uses 13, so callers must handle null.
     */
    public static BimWorksErrorCode fromCode(int code) {
        return MAP.get(code);
    }

}
