/*
 * Adds the USM user, both modes and both encoded passphrases to SnmpParam, and always fixes the
 * version at 3. The modes are stored as ints with no range check, so only values from AuthType and
 * PrivacyType keep them valid.
 */
package com.ralledor.col.cbb.protocol.restproxy.snmp.model;

/**
 * Snmp v3 (USM) param. The passphrases are encoded, see Encrytor.
 */
public class V3SnmpParam extends SnmpParam {
    private final String username;
    /**
     one of AuthType
     */
    private final int authMode;
    /**
     * May be null when authMode is NONE; the noAuth test user sends null.
     */
    private final String authPassphrase;
    /**
     one of PrivacyType
     */
    private final int privacyMode;
    private final String entcrptPassphrase;

    public V3SnmpParam(String hostIp, int port, String username, int authMode, String authPassphrase,
            int privacyMode, String entcrptPassphrase) {
        super(hostIp, port, 3);
        this.username = username;
        this.authMode = authMode;
        this.authPassphrase = authPassphrase;
        this.privacyMode = privacyMode;
        this.entcrptPassphrase = entcrptPassphrase;
    }

    public String getUsername() {
        return username;
    }

    public int getAuthMode() {
        return authMode;
    }

    public String getAuthPassphrase() {
        return authPassphrase;
    }

    public int getPrivacyMode() {
        return privacyMode;
    }

    public String getEntcrptPassphrase() {
        return entcrptPassphrase;
    }
}
