package com.ralledor.col.cbb.protocol.restproxy.snmp.model;

import java.util.Arrays;
import java.util.List;

/**
 * Snmp v3 authentication modes.
 */
public final class AuthType {
    /**
     * Each value is the position of its name in NAMES, so constants and list must keep the same
     * order.
     */
    public static final int NA = 0;
    public static final int NONE = 1;
    public static final int HMAC_MD5 = 2;
    public static final int HMAC_SHA = 3;
    public static final int SHA2_256 = 4;
    public static final int SHA2_384 = 5;
    public static final int SHA2_512 = 6;

    /**
     names of the modes, each at the position of its value
     */
    private static final List<String> NAMES = Arrays.asList("NA", "NONE", "HMAC_MD5", "HMAC_SHA",
            "SHA2_256", "SHA2_384", "SHA2_512");

    private AuthType() {
    }

    /**
     * @param name name of the mode in a request, eg: HMAC_SHA
     * @return the mode
     * @throws IllegalArgumentException for a name that is not a mode
     */
    public static int valueOf(String name) {
        // indexOf compares with equals, so case must match exactly ("hmac_sha" is refused); null
        // also gives -1. Example: "HMAC_SHA" gives 3.
        int mode = NAMES.indexOf(name);
        if (mode < 0) {
            throw new IllegalArgumentException("unknown auth mode " + name);
        }
        return mode;
    }
}
