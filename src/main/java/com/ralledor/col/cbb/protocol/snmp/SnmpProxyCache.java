/*
 * Keeps one shared SnmpProxy per distinct host, port, version and credential set, reached by a
 * string key that callers get back from addSnmpProxy and later pass to getSnmpProxy. A create
 * request is first turned into a version-specific SnmpParam, and the key is built from its address
 * fields plus a SHA-256 digest of its credentials. Identical requests map to the same key and
 * reuse the cached proxy. A daemon timer started in the static initializer periodically removes
 * proxies that report themselves useless and releases them, after which their keys no longer
 * resolve.
 */
package com.ralledor.col.cbb.protocol.snmp;

import com.google.common.base.Strings;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.ralledor.col.cbb.protocol.exception.CommException;
import com.ralledor.col.cbb.protocol.restproxy.snmp.model.AuthType;
import com.ralledor.col.cbb.protocol.restproxy.snmp.model.PrivacyType;
import com.ralledor.col.cbb.protocol.restproxy.snmp.model.SnmpCreateReq;
import com.ralledor.col.cbb.protocol.restproxy.snmp.model.SnmpParam;
import com.ralledor.col.cbb.protocol.restproxy.snmp.model.SnmpVersion;
import com.ralledor.col.cbb.protocol.restproxy.snmp.model.V1And2cSnmpParam;
import com.ralledor.col.cbb.protocol.restproxy.snmp.model.V3SnmpParam;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SnmpProxyCache {
    // utility class make private
    private SnmpProxyCache() {
    }

    /** SnmpProxy,key is ip_port_version_hashcode. */
    private static Map<String, SnmpProxy> snmpProxys = new ConcurrentHashMap<>();
    
    /** logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(SnmpProxyCache.class);

    static {
        // clean snmp proxys that useless every 5 minutes
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    LOGGER.info("begin clean useless snmp.");
                    // Keys are gathered before any removal so the entry set is not changed while
                    // it is being iterated.
                    Set<String> cleanKeys = new HashSet<>();
                    for (Map.Entry<String, SnmpProxy> entry : snmpProxys.entrySet()) {
                        if (entry.getValue().isUseless()) {
                            cleanKeys.add(entry.getKey());
                        }
                    }
                    for (String key : cleanKeys) {
                        SnmpProxy snmpProxy = snmpProxys.remove(key);
                        LOGGER.warn("remove snmp key={} from cache.", key);
                        // Removal comes before release, so getSnmpProxy stops handing out a proxy
                        // before it is torn down.
                        snmpProxy.release();
                    }
                } catch (Exception ex) {
                    LOGGER.error("Error happend when clean useless snmp.", ex);
                } finally {
                    LOGGER.info("finish clean useless snmp.");
                }
            }
        }, SnmpProxy.TIMEOUT_CHECK_INTERVAL, SnmpProxy.TIMEOUT_CHECK_INTERVAL);
    }

    /**
     * <p>
     * 提供创建SnmpProxy机制.
     * <ol>
     * <li>相同参数相同协议版本返回同一key</li>
     * </ol>
     * </p>
     * 
     * @param para
     *            required:hostIp,version.
     * @return snmpKey string.
     */
    public static String addSnmpProxy(SnmpCreateReq para) throws CommException {
        SnmpParam snmpPara = convertSnmpCreateReq2SnmpParam(para);
        String snmpKey = getSnmpKey(snmpPara);
        
        // Fast path: skips building a proxy when the key is already cached.
        if (snmpProxys.containsKey(snmpKey)) {
            LOGGER.warn("not need crate new. snmpKey={} already exit.", snmpKey);
            return snmpKey;
        }
        
        SnmpProxy snmpProxy = new SnmpProxy(snmpPara);
        // Another thread may insert the same key between the check above and this call;
        // putIfAbsent keeps the first proxy, and the one built here is released so it is not left
        // open.
        SnmpProxy oldSnmpProxy = snmpProxys.putIfAbsent(snmpKey, snmpProxy);
        if (oldSnmpProxy != null) {
            LOGGER.warn("snmpKey={}, oldSnmpProxy already exit.", snmpKey);
            snmpProxy.release();
        }
        
        return snmpKey;
    }

    /**
     * <p>
     * getSnmpProxy.
     * </p>
     * 
     * @param key
     *            SnmpProxy key
     * @return found SnmpProxy
     * @throws CommException
     *             if not found CommException code 88888888.
     */
    public static SnmpProxy getSnmpProxy(String key) throws CommException {
        SnmpProxy snmpProxy = snmpProxys.get(key);
        // A key is missing if it was never added or if the cleanup timer has already removed it;
        // the caller gets a CommException with code 88888888.
        if (snmpProxy == null) {
            throw new CommException(88888888, "NOT_IN_CACHE");
        }
        return snmpProxy;
    }

    /**
     * 将SnmpCreateReq转换为SnmpParam.
     * 
     * @param para
     *            SnmpCreateReq.
     * @return SnmpParam.
     */
    private static SnmpParam convertSnmpCreateReq2SnmpParam(SnmpCreateReq para) {
        // Any version other than 3 goes through SnmpVersion.valueOf, so only versions that enum
        // accepts can be cached.
        if (para.getVersion() == 3) {
            return new V3SnmpParam(para.getHostIp(), para.getPort(), para.getUsername(),
                    AuthType.valueOf(para.getAuthMode()), para.getAuthPassphrase(),
                    PrivacyType.valueOf(para.getPrivacyMode()), para.getEntcrptPassphrase());
        } else {
            return new V1And2cSnmpParam(para.getHostIp(), para.getPort(), para.getCommunity(),
                    SnmpVersion.valueOf(para.getVersion()));
        }
    }

    /**
     * 生成Snmp key.
     * <p>
     * ip_port_version_hashcode
     * </p>
     * 
     * @param snmpPara
     *            {@link SnmpParam}
     * @return key
     */
    private static String getSnmpKey(SnmpParam snmpPara) {
        String ip = snmpPara.getHostIp();
        int port = snmpPara.getPort();
        int version = snmpPara.getSnmpVersion();
        // "0" is kept when a v1/v2c community is null, or when the parameter is neither of the two
        // handled subclasses.
        String hashCode = "0";
        // The key embeds a SHA-256 digest of the credentials, so different credentials get
        // different keys and proxies.
        if (snmpPara.getSnmpVersion() == 3 && snmpPara instanceof V3SnmpParam) {
            hashCode = getV3HashCode((V3SnmpParam) snmpPara);
        } else if (snmpPara instanceof V1And2cSnmpParam) {
            V1And2cSnmpParam v12Para = (V1And2cSnmpParam) snmpPara;
            String community = v12Para.getCommunity();
            hashCode = community == null ? "0"
                    : Hashing.sha256().hashString(community, StandardCharsets.UTF_8).toString();
        }
        StringBuilder sb = new StringBuilder();
        // For example, port 161, version 2 and community "public" on a host give "host_161_2_"
        // followed by the 64-character hex SHA-256 of "public".
        sb.append(ip).append('_').append(port).append('_').append(version).append('_').append(hashCode);
        return sb.toString();
    }

    /**
     * 生成V3版本hashCode.
     * 
     * @param v3Para
     *           V3SnmpParam 
     * @return hashCode.
     */
    private static String getV3HashCode(V3SnmpParam v3Para) {
        int authMode = v3Para.getAuthMode();
        String authPass = v3Para.getAuthPassphrase();
        String entcrptPass = v3Para.getEntcrptPassphrase();
        int privacy = v3Para.getPrivacyMode();
        String user = v3Para.getUsername();

        // Each string goes in after its length (-1 for null), so no two field sets feed the digest
        // the same bytes.
        Hasher result = Hashing.sha256().newHasher().putInt(authMode).putInt(privacy);
        for (String field : new String[] {authPass, entcrptPass, user}) {
            result.putInt(field == null ? -1 : field.length())
                    .putUnencodedChars(Strings.nullToEmpty(field));
        }
        return result.hash().toString();
    }
}
