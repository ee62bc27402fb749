package com.ralledor.col.cbb.protocol.restproxy.snmp.model;

/**
 * Snmp versions of a v1 or v2c param.
 */
public final class SnmpVersion {
    public static final int V1 = 1;
    public static final int V2C = 2;

    private SnmpVersion() {
    }

    /**
     * @param version version in a request
     * @return the version
     * @throws IllegalArgumentException for a version other than 1 or 2
     */
    public static int valueOf(int version) {
        // 3 is refused here as well; v3 params get their version from V3SnmpParam, fixed at 3.
        if (version != V1 && version != V2C) {
            throw new IllegalArgumentException("unsupported snmp version " + version);
        }
        return version;
    }
}
