/*
 * Adds the encoded community to SnmpParam; the version is stored unchecked, so callers must keep
 * it to 1 or 2, for example by SnmpVersion.valueOf.
 */
package com.ralledor.col.cbb.protocol.restproxy.snmp.model;

/**
 * Snmp v1 or v2c param.
 */
public class V1And2cSnmpParam extends SnmpParam {
    /**
     encoded, see Encrytor
     */
    private final String community;

    public V1And2cSnmpParam(String hostIp, int port, String community, int version) {
        super(hostIp, port, version);
        this.community = community;
    }

    public String getCommunity() {
        return community;
    }
}
