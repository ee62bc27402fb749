/*
 * Tests SnmpProxyCache against the local agent: keys and reuse of community sessions, every v3
 * user of the agent, refusal of unknown modes and versions, a released SnmpProxy, and a port with
 * no agent. The agent is started before the tests run, and helpers encode secrets the way Encrytor
 * decodes them. Failures are told apart by CommException code: 88888888 for a missing or released
 * session, 11 for a failed connect.
 */
package com.ralledor.col.cbb.protocol.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.ralledor.col.cbb.protocol.exception.CommException;
import com.ralledor.col.cbb.protocol.restproxy.snmp.model.SnmpCreateReq;
import com.ralledor.col.cbb.protocol.restproxy.snmp.model.V1And2cSnmpParam;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class SnmpProxyCacheTest {
    private static final String[] SYS_NAME = {"1.3.6.1.2.1.1.5"};

    @BeforeClass
    public static void startAgent() throws Exception {
        SnmpAgent.start();
    }

    /**
     * Package-private so SnmpProxyTest opens its session from the same request; the community is
     * passed already encoded.
     */
    static SnmpCreateReq communityReq(int version, int port) {
        SnmpCreateReq req = new SnmpCreateReq();
        req.setHostIp(SnmpAgent.HOST);
        req.setPort(port);
        req.setVersion(version);
        req.setCommunity(SnmpAgent.COMMUNITY);
        return req;
    }

    private static SnmpCreateReq userReq(String user, String authMode, String authPass, String privacyMode,
            String privPass) {
        SnmpCreateReq req = new SnmpCreateReq();
        req.setHostIp(SnmpAgent.HOST);
        req.setPort(SnmpAgent.PORT);
        req.setVersion(3);
        req.setUsername(user);
        req.setAuthMode(authMode);
        req.setAuthPassphrase(encode(authPass));
        req.setPrivacyMode(privacyMode);
        req.setEntcrptPassphrase(encode(privPass));
        return req;
    }

    /**
     * Base64 of the UTF-8 bytes, the reverse of Encrytor.decode; null stays null so a NONE mode
     * can carry no passphrase.
     */
    private static String encode(String secret) {
        return secret == null ? null : Base64.getEncoder().encodeToString(secret.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Fails the test unless the call throws CommException, then returns its code for comparison.
     */
    private static int codeOf(ThrowingRunnable call) {
        return assertThrows(CommException.class, call).getCode();
    }

    @Test
    public void communitySessionIsCachedUnderItsKey() throws Exception {
        // The expected key joins host, port, version and the digest with '_'.
        String key = SnmpProxyCache.addSnmpProxy(communityReq(2, SnmpAgent.PORT));
        // the hash part is the SHA-256 digest of the community "cHVibGlj"
        assertEquals("127.0.0.1_1161_2_d9e52748183963e3356b8938fb032dcccc74c93e2d7cf9c9067ef69c9086087e", key);
        SnmpProxy snmpProxy = SnmpProxyCache.getSnmpProxy(key);
        // Adding the same request again must give the same key and the same cached instance.
        assertEquals(key, SnmpProxyCache.addSnmpProxy(communityReq(2, SnmpAgent.PORT)));
        assertSame(snmpProxy, SnmpProxyCache.getSnmpProxy(key));
        assertEquals("snmp-test-agent", snmpProxy.getMibValue(SYS_NAME, "0").get(SYS_NAME[0]));
        assertFalse(snmpProxy.isUseless());

        // Same host, port and community but version 1 must get its own key and still answer.
        String v1Key = SnmpProxyCache.addSnmpProxy(communityReq(1, SnmpAgent.PORT));
        assertNotEquals(key, v1Key);
        assertEquals("snmp-test-agent", SnmpProxyCache.getSnmpProxy(v1Key).getMibValue(SYS_NAME, "0").get(SYS_NAME[0]));

        // A key that was never added is refused with the not-in-cache code.
        assertEquals(88888888, codeOf(() -> SnmpProxyCache.getSnmpProxy("127.0.0.1_1161_2_0")));
    }

    @Test
    public void everyV3UserOfTheAgentConnects() throws Exception {
        SnmpCreateReq[] reqs = {
            userReq("shaAes", "HMAC_SHA", "shaAesAuth1", "AES128", "shaAesPriv1"),
            userReq("md5Des", "HMAC_MD5", "md5DesAuth1", "DES56", "md5DesPriv1"),
            userReq("sha256Aes", "SHA2_256", "sha256AesAuth1", "AES128", "sha256AesPriv1"),
            userReq("noAuth", "NONE", null, "NONE", null),
        };
        for (SnmpCreateReq req : reqs) {
            // Each user must be accepted and also answer a get, so a wrong mode or passphrase
            // fails here.
            SnmpProxy snmpProxy = SnmpProxyCache.getSnmpProxy(SnmpProxyCache.addSnmpProxy(req));
            assertEquals(req.getUsername(), "snmp-test-agent", snmpProxy.getMibValue(SYS_NAME, "0").get(SYS_NAME[0]));
        }
        // "shaAfT" has the same String.hashCode as "shaAes" but is no user of the agent
        SnmpCreateReq unknownUser = userReq("shaAfT", "HMAC_SHA", "shaAesAuth1", "AES128", "shaAesPriv1");
        // Code 11 is expected: adding must connect anew instead of returning the cached session of
        // the user with the same hash code.
        assertEquals(11, codeOf(() -> SnmpProxyCache.addSnmpProxy(unknownUser)));
    }

    @Test
    public void unknownModesAndVersionsAreRefused() throws Exception {
        // Unknown auth name, unknown privacy name and version 4; each must be refused with
        // IllegalArgumentException.
        SnmpCreateReq[] reqs = {
            userReq("shaAes", "SHA1", "shaAesAuth1", "AES128", "shaAesPriv1"),
            userReq("shaAes", "HMAC_SHA", "shaAesAuth1", "AES", "shaAesPriv1"),
            communityReq(4, SnmpAgent.PORT),
        };
        for (SnmpCreateReq req : reqs) {
            assertThrows(IllegalArgumentException.class, () -> SnmpProxyCache.addSnmpProxy(req));
        }
    }

    @Test
    public void releasedSessionRefusesEveryCall() throws Exception {
        // Built directly, not through the cache, so releasing it touches no cached session.
        SnmpProxy snmpProxy = new SnmpProxy(new V1And2cSnmpParam(SnmpAgent.HOST, SnmpAgent.PORT, SnmpAgent.COMMUNITY, 2));
        snmpProxy.release();
        assertEquals(88888888, codeOf(() -> snmpProxy.getMibValue(SYS_NAME, "0")));
        assertEquals(88888888, codeOf(() -> snmpProxy.getNextMibValue(SYS_NAME)));
        assertEquals(88888888, codeOf(() -> snmpProxy.getBatchMibValue(SYS_NAME)));
        assertEquals(88888888, codeOf(() -> snmpProxy.getBatchMibValue(SYS_NAME, null)));
        // A second release must not throw.
        snmpProxy.release();
    }

    @Test
    public void agentThatDoesNotAnswerFailsToConnect() {
        // no agent listens there: 10 s timeout and 3 retries
        assertEquals(11, codeOf(() -> SnmpProxyCache.addSnmpProxy(communityReq(2, SnmpAgent.PORT + 1))));
    }
}
