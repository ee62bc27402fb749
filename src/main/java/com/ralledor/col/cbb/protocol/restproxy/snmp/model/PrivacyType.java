package com.ralledor.col.cbb.protocol.restproxy.snmp.model;

import java.util.Arrays;
import java.util.List;

/**
 * Snmp v3 privacy modes.
 */
public final class PrivacyType {
    /**
     * Each value is the position of its name in NAMES, so constants and list must keep the same
     * order.
     */
    public static final int NA = 0;
    public static final int NONE = 1;
    public static final int DES56 = 2;
    public static final int DES3 = 3;
    public static final int AES128 = 4;
    public static final int AES192 = 5;
    public static final int AES256 = 6;

    /**
     names of the modes, each at the position of its value
     */
    private static final List<String> NAMES = Arrays.asList("NA", "NONE", "DES56", "DES3",
            "AES128", "AES192", "AES256");

    private PrivacyType() {
    }

    /**
     * @param name name of the mode in a request, eg: AES128
     * @return the mode
     * @throws IllegalArgumentException for a name that is not a mode
     */
    public static int valueOf(String name) {
        // indexOf compares with equals, so case must match exactly ("aes128" is refused); null
        // also gives -1. Example: "AES128" gives 4.
        int mode = NAMES.indexOf(name);
        if (mode < 0) {
            throw new IllegalArgumentException("unknown privacy mode " + name);
        }
        return mode;
    }
}
