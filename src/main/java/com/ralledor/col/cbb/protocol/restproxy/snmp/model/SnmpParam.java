/*
 * Holds the host, port and snmp version of a session, set once through the constructor by
 * V1And2cSnmpParam or V3SnmpParam. Each obtain method returns the same value as its matching
 * getter.
 */
package com.ralledor.col.cbb.protocol.restproxy.snmp.model;

/**
 * Where and how to reach a device by snmp.
 */
public abstract class SnmpParam {
    private final String hostIp;
    private final int port;
    /**
     1, 2 or 3
     */
    private final int snmpVersion;

    protected SnmpParam(String hostIp, int port, int snmpVersion) {
        this.hostIp = hostIp;
        this.port = port;
        this.snmpVersion = snmpVersion;
    }

    public String getHostIp() {
        return hostIp;
    }

    public int getPort() {
        return port;
    }

    public int getSnmpVersion() {
        return snmpVersion;
    }

    public String obtainHostIp() {
        return getHostIp();
    }

    public int obtainPort() {
        return getPort();
    }

    public int obtainSnmpVersion() {
        return getSnmpVersion();
    }
}
