/*
 * Carries the fields of a session request to SnmpProxyCache.addSnmpProxy, filled through setters
 * as the example and tests do. Which fields count depends on version: 1 or 2 use the community, 3
 * uses the username, the two mode names and the two passphrases, and the rest stay null. Modes
 * stay as names here; the tests expect an unknown name, or version 4, to be refused with
 * IllegalArgumentException.
 */
package com.ralledor.col.cbb.protocol.restproxy.snmp.model;

/**
 * Request to create a snmp session: version 1 or 2 with an encoded community, or version 3 with a
 * user, the names of its AuthType and PrivacyType modes and its encoded passphrases.
 */
public class SnmpCreateReq {
    private String hostIp;
    private int port;
    /**
     * 1, 2 or 3; left at 0 until set.
     */
    private int version;
    private String community;
    private String username;
    private String authMode;
    private String authPassphrase;
    private String privacyMode;
    /**
     * Privacy passphrase, encoded like authPassphrase; may be null when privacyMode is NONE, as
     * for the noAuth test user.
     */
    private String entcrptPassphrase;

    public String getHostIp() {
        return hostIp;
    }

    public void setHostIp(String hostIp) {
        this.hostIp = hostIp;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getCommunity() {
        return community;
    }

    public void setCommunity(String community) {
        this.community = community;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAuthMode() {
        return authMode;
    }

    public void setAuthMode(String authMode) {
        this.authMode = authMode;
    }

    public String getAuthPassphrase() {
        return authPassphrase;
    }

    public void setAuthPassphrase(String authPassphrase) {
        this.authPassphrase = authPassphrase;
    }

    public String getPrivacyMode() {
        return privacyMode;
    }

    public void setPrivacyMode(String privacyMode) {
        this.privacyMode = privacyMode;
    }

    public String getEntcrptPassphrase() {
        return entcrptPassphrase;
    }

    public void setEntcrptPassphrase(String entcrptPassphrase) {
        this.entcrptPassphrase = entcrptPassphrase;
    }
}
