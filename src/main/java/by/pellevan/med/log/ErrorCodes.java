/*
 * Integer codes that describe report outcomes and failures, such as the codes given to
 * CustomReport.Builder and the REPORT_ERROR that LineItemReport logs to ServerLog. Related codes
 * share a numeric band: small positives for plugin problems, small negatives for SDK-side
 * problems, hundreds for configuration, waterfall and RTB problems. Checked one by one, no two
 * constants share a value, so a code identifies a single case.
 */
package by.pellevan.med.log;

public final class ErrorCodes {

    /**
     * Zero is kept for a plain event rather than a failure.
     */
    public final static int EVENT = 0;

    public final static int MISSING_PLUGIN = -1;
    public final static int PLUGIN_SHOW_ERROR = 1;
    public final static int PLUGIN_INIT_ERROR = 2;
    public final static int PLUGIN_TOO_FREQUENTLY = 3;
    public final static int PLUGIN_NETWORK_ERROR = 4;
    public final static int PLUGIN_SHOW_GUARD_ERROR = 5;
    public final static int PLUGIN_SHOW_GUARD_PING = 6;
    public final static int PLUGIN_SHOW_GUARD_FREEZE_PING = 7;
    public final static int PLUGIN_FETCH_GUARD_ERROR = 9;
    public final static int PLUGIN_SHOW_GUARD_FREEZE = 10;
    public final static int PLUGIN_INTERNAL_ERROR = 100;
    public final static int PLUGIN_KNOWN_INIT_ERROR = 20;

    public final static int INVALID_REQUEST = -4;
    public final static int CACHE_TYPE_MISMATCH = -5;
    public final static int REPORT_ERROR = -6;
    public final static int INVALID_SERVER_DATA = -7;
    public final static int UNKNOWN_ENUM_VALUE = -8;
    public final static int SYSTEM_ERROR = -9;
    public final static int UNITY_ADAPTER_ERROR = -10;
    public final static int GDPR_CONSISTENCY_ERROR = -11;

    /**
     * The -1xx band covers plugin configuration and implementation.
     */
    public final static int PLUGIN_CONFIGURATION_ERROR = -100;
    public final static int PLUGIN_IMPLEMENTATION_ERROR = -101;

    /**
     * The -2xx band covers waterfall outcomes.
     */
    public final static int WATERFALL_NOFILL = -200;
    public final static int WATERFALL_MISSING_CONFIG = -201;
    public final static int WATERFALL_EMPTY = -202;
    public final static int WATERFALL_ADTYPE_MISMATCH = -203;

    /**
     * The -4xx band covers RTB line items and tokens.
     */
    public final static int RTB_ITEM_IN_SIMPLE_WATERFALL = -400;
    public final static int RTB_TOKEN_ERROR = -401;
    public final static int RTB_TOKEN_DUPLICATE = -402;
    public final static int RTB_PLUGIN_NOT_INITIALIZED = -403;

    public final static int PLUGIN_CANT_SHOW_AD = -888;

    public final static int ILLEGAL_STATE = -900;

    public final static int UNEXPECTED_STATE = -901;

    public final static int CALLER_ERROR = 1000;

    public final static int LOG_KILL_SWITCH = -1001;

    /**
     * Catch-all value; it sits next to LOG_KILL_SWITCH (-1001) and is the negative of CALLER_ERROR
     * (1000).
     */
    public final static int UNKNOWN = -1000;

    private final static int RESERVED01 = 2000;
    private final static int RESERVED02 = 2001;
    private final static int RESERVED03 = 2002;

    private final static int UNUSED01 = -2;
    private final static int UNUSED02 = -3;
    private final static int UNUSED03 = -300;
    private final static int UNUSED04 = -301;
    private final static int UNUSED05 = -302;
    private final static int UNUSED06 = 8;

}
