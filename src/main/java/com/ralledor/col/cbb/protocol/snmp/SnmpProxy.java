/*
 * Keeps one SNMP session to one device and reads MIB values from it, either as single rows, as a
 * walk over table columns, or as one GETNEXT step. The constructor binds a UDP transport on the
 * local address that routes to the device and builds a community target (v2c) or a USM user target
 * (v3). It then sends one GET probe and fails if nothing usable comes back. The public read
 * methods run under snmpLock, refuse to work once release has run, and refresh the access time
 * that isUseless compares with a five-minute window. walkResultState is set by getResponsePDU and
 * read afterwards by connect and by the batch walk to tell a usable reply from a failed one.
 */
package com.ralledor.col.cbb.protocol.snmp;

import com.google.common.base.Strings;
import com.ralledor.col.cbb.protocol.bigdata.BigDataStorager;
import com.ralledor.col.cbb.protocol.exception.CommException;
import com.ralledor.col.cbb.protocol.intf.IEncryption;
import com.ralledor.col.cbb.protocol.restproxy.snmp.model.AuthType;
import com.ralledor.col.cbb.protocol.restproxy.snmp.model.PrivacyType;
import com.ralledor.col.cbb.protocol.restproxy.snmp.model.SnmpParam;
import com.ralledor.col.cbb.protocol.restproxy.snmp.model.V1And2cSnmpParam;
import com.ralledor.col.cbb.protocol.restproxy.snmp.model.V3SnmpParam;
import com.ralledor.col.cbb.protocol.util.Encrytor;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC256SHA384;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * SNMP V2c&V3
 */
public class SnmpProxy {
    /**
     每5分钟检查一次
     */
    public static final int TIMEOUT_CHECK_INTERVAL = 5 * 60 * 1000;
    private static final Logger LOGGER = LoggerFactory.getLogger(SnmpProxy.class);
    /**
     * Handed to the target as its retry count; with one first attempt plus three retries of
     * TIMEOUT_SECONDS each, an unreachable device can hold snmpLock for about 40 seconds per
     * request.
     */
    private static final int RETRIES = 3;
    /**
     * Multiplied by MILLISECOND in initTarget, giving a per-attempt timeout of 10000 ms.
     */
    private static final int TIMEOUT_SECONDS = 10;
    /**
     * Only connect requests this OID, with multi false, so a mismatched OID in the reply is logged
     * but does not fail the probe.
     */
    private static final String SYSTIMEOID = "1.3.6.1.2.1.1.3.0";
    private static final int MILLISECOND = 1000;
    /**
     * Max-repetitions of every GETBULK and GETNEXT PDU built here; with three columns one bulk
     * round returns at most 2 x 3 = 6 bindings.
     */
    private static final int DEFAULT_MAXNUMROWS = 2;
    /**
     * OIDS, MIB_VALUES and REC_VB are keys of the per-binding context map that the batch walker
     * hands to its handlers, next to the literal keys "oidTypes" and "i".
     */
    private static final String OIDS = "oids";
    private static final String MIB_VALUES = "mibValues";
    private static final String REC_VB = "recVB";
    private SnmpParam param;
    /**
     * Decodes the stored community and passphrases just before use; the decoded char arrays are
     * cleared again through clearCharArray.
     */
    private IEncryption encrytor = new Encrytor();
    /**
     * Set to null by closeConnect, so a second close does nothing.
     */
    private Snmp snmp;
    private Target target;
    /**
     * Cleared at the start of each getResponsePDU and set to true only when a reply with the right
     * request ID and no hard error arrives; callers read it right after the call.
     */
    private boolean walkResultState = true;
    /**
     * Separate from snmpLock so isUseless can read the access time without waiting behind a long
     * request.
     */
    private Object accessTimeLock = new Object();
    /**
     获取mib信息时需要锁定
     */
    private Object snmpLock = new Object();
    /**
     * Set only by release; after that, getMibValue, both getBatchMibValue overloads and
     * getNextMibValue throw CommException 88888888 "NOT_IN_CACHE".
     */
    private boolean isRemoveFromCache;
    /**
     * Starts at construction time, so a new session is not idle before its first read.
     */
    private long lastAccessTime = System.currentTimeMillis();
    
    /**
     * Create snmp handler and connect to the device
     * 
     * @param comuParam snmp param
     * @throws CommException if any error
     */
    public SnmpProxy(SnmpParam comuParam) throws CommException {
        // init must run before connect, because the probe in connect uses the Snmp instance and
        // target that init builds; if either step throws, the constructor throws and no usable
        // proxy exists.
        this.param = comuParam;
        this.init();
        this.connect();
    }
    
    /**
     * Connecting a DatagramSocket exchanges no packets, but it makes the OS pick the local
     * interface address that routes to the target. The transport then listens on that address with
     * port 0, so it gets an ephemeral port and replies arrive on the matching interface. Being
     * static synchronized, this runs for one proxy at a time across all instances.
     */
    private static synchronized TransportMapping<?> getTransportMapping(
            String targetIP, int targetPort) throws IOException {
        InetAddress srcAd = null;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(InetAddress.getByName(targetIP), targetPort);
            srcAd = socket.getLocalAddress();
        }
        // When no local address was found, the host name in the LOCALHOST_FLOATSERVERNAME
        // environment variable is resolved and used instead.
        if (srcAd == null) {
            LOGGER.error("get srcAd error,use default");
            srcAd = InetAddress.getByName(System.getenv("LOCALHOST_FLOATSERVERNAME"));
        }
        DefaultUdpTransportMapping transportMapping = new DefaultUdpTransportMapping(
                new UdpAddress(srcAd, 0));
        // Starts receiving before the Snmp instance sends anything, so replies to the connect
        // probe are not lost.
        transportMapping.listen();
        return transportMapping;
    }
    
    private void updateLastAccessTime() {
        synchronized (accessTimeLock) {
            lastAccessTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Release snmp session
     */
    public void release() {
        // Takes snmpLock, so a request in progress finishes before the session is closed; the flag
        // set here then blocks every later read.
        synchronized (snmpLock) {
            LOGGER.warn("start release snmp ip={}", this.getIp());
            this.isRemoveFromCache = true;
            this.closeConnect();
        }
    }
    
    /**
     Close snmp connect, release resource
     */
    private void closeConnect() {
        // An IOException on close is only logged, so release and failed connects still finish;
        // snmp is nulled only after a close that did not throw.
        try {
            if (this.snmp != null) {
                LOGGER.warn("close snmp ip={}", this.getIp());
                this.snmp.close();
                this.snmp = null;
            }
        } catch (IOException e) {
            LOGGER.error("close snmp ip={} failed. errmsg={}", this.getIp(),
                    e.getMessage());
        }
    }
    
    /**
     * Whether ths snmp session can be release or not
     * 
     * @return true: can release the session; false: cannot released
     */
    public boolean isUseless() {
        // True once more than 300000 ms have passed since the last read; with a last read at time
        // t, the call returns false at t + 300000 and true at t + 300001.
        synchronized (accessTimeLock) {
            return System.currentTimeMillis() - lastAccessTime > TIMEOUT_CHECK_INTERVAL;
        }
    }
    
    /**
     * Get mib value for one oid.eg: 1.3.6.1.4.1.2011.6.1...
     * 
     * @param oidValues oids of the mib values
     * @param index     index of mib value
     * @return mibOid : mibValue
     */
    public Map<String, String> getMibValue(String[] oidValues, String index)
            throws CommException {
        
        synchronized (snmpLock) {
            if (this.isRemoveFromCache) {
                throw new CommException(88888888, "NOT_IN_CACHE");
            }
            this.updateLastAccessTime();
            
            walkResultState = true;
            StringBuilder sb = new StringBuilder();
            boolean isFirstElement = true;
            String[] oids = new String[oidValues.length];
            for (int i = 0; i < oids.length; i++) {
                oids[i] = oidValues[i] + "." + index;
                if (isFirstElement) {
                    isFirstElement = false;
                } else {
                    sb.append(',');
                }
                sb.append(oids[i]);
            }
            PDU requirePDU = this.getPDU(oids);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("start to send " + sb.toString() + " to " +
                        param.obtainHostIp() + ":" + this.param.obtainPort());
            }
            // Passes multi true, so reply OIDs are not compared with the request; a timeout gives
            // a null PDU, and processResponsePDU turns that into an empty map.
            PDU responsePDU = this.getResponsePDU(requirePDU, true);
            
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("send " + sb.toString() + " to " +
                        param.obtainHostIp() + ":" + this.param.obtainPort() +
                        " successed");
            }
            return this.processResponsePDU(responsePDU, index);
        }
    }
    
    /**
     * Get series mib value of group oids.eg: 1.3.6.1.4.1.2011.6.1...
     *
     * @param oids group tree oids
     * @return mibIndex,{mibName,mibValue}
     */
    public Map<String, LinkedHashMap<String, String>> getBatchMibValue(String[] oids)
            throws Exception {
        synchronized (snmpLock) {
            if (this.isRemoveFromCache) {
                throw new CommException(88888888, "NOT_IN_CACHE");
            }
            this.updateLastAccessTime();
            // A new SnmpBatchGetter per call, so lastIndex, isCollectFinish and the ONT row map
            // start empty for each walk.
            return new SnmpBatchGetter().getBatchMibValue(oids, null);
        }
    }
    
    /**
     * Get series mib value of group oids.eg: 1.3.6.1.4.1.2011.6.1...
     *
     * @param oids   group tree oids
     * @param result storage the collected rows are appended to
     */
    public void getBatchMibValue(String[] oids, BigDataStorager result) throws Exception {
        synchronized (snmpLock) {
            if (this.isRemoveFromCache) {
                throw new CommException(88888888, "NOT_IN_CACHE");
            }
            this.updateLastAccessTime();
            // Rows are appended to result as each round completes, and the map the walker returns
            // stays empty, so nothing is returned here.
            new SnmpBatchGetter().getBatchMibValue(oids, result);
        }
    }
    
    /**
     * get next mib value from device by getnext request.eg: snmpgetnext
     * 1.3.6.1.4.1.2011.6.3.5.1.1.2.7.1
     *
     * @param oids query mib oids.eg: 1.3.6.1.4.1.2011.6.3.5.1.1.2.7.1
     * @return mibOid : mibValue, or null if there is no response
     */
    public Map<String, String> getNextMibValue(String[] oids)
            throws CommException {
        synchronized (snmpLock) {
            if (this.isRemoveFromCache) {
                throw new CommException(88888888, "NOT_IN_CACHE");
            }
            this.updateLastAccessTime();
            // Returns null when the device gives no reply or an empty binding list.
            return new SnmpNextGetter().getNextMibValue(oids);
        }
    }
    
    /**
     * @return ip, which snmp connects.(ipv4 or ipv6)
     */
    public String getIp() {
        return this.param.getHostIp();
    }
    
    /**
     * Initialization snmp params, set snmp to not connect.
     *
     * @throws CommException if the snmp session cannot be created
     */
    private void init() throws CommException {
        // The transport is bound first, then the target; the v3 user model is registered only when
        // the version is 3 and the param really is a V3SnmpParam.
        try {
            this.snmp = new Snmp(getTransportMapping(param.obtainHostIp(),
                    param.obtainPort()));
            this.initTarget();
            if (this.param.obtainSnmpVersion() == 3 &&
                    this.param instanceof V3SnmpParam) {
                this.initSnmpv3((V3SnmpParam) this.param);
            }
        } catch (IOException e) {
            // Only an IOException from building the transport or Snmp reaches here; it becomes
            // CommException 10 "FAILED_NEW_PROTOCOL".
            closeConnect();
            LOGGER.error("New SNMP Exception");
            throw new CommException(10, "FAILED_NEW_PROTOCOL");
        }
    }
    
    /**
     * Connect device by snmp.
     */
    private final void connect() throws CommException {
        // Probes with a single GET. A timeout or a reply with another request ID leaves
        // walkResultState false and fails with code 11. An error status other than noError or
        // genErr throws code 30, which the catch block wraps into code 11 as well.
        LOGGER.warn("snmp ip={} start to connect.", this.param.obtainHostIp());
        try {
            final PDU requirePDU = this.getPDU(SYSTIMEOID);
            this.getResponsePDU(requirePDU, false);
            if (!walkResultState) {
                closeConnect();
                if (LOGGER.isErrorEnabled()) {
                    LOGGER.error("connect to " + this.param.obtainHostIp() +
                            ":" + this.param.obtainPort() + " failed");
                }
                // This exception is caught by the catch block below and wrapped again, so
                // closeConnect runs a second time, which is a no-op because snmp is already null.
                throw new CommException(11, "FAILED_CONNECT_TARGET_DEV");
            }
        } catch (CommException e) {
            closeConnect();
            walkResultState = false;
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("connect to " + this.param.obtainHostIp() +
                        ":" + this.param.obtainPort() + " exception: " + e);
            }
            throw new CommException(11, "FAILED_CONNECT_TARGET_DEV", e);
        }
        LOGGER.warn("snmp ip={} connect successed.", this.param.obtainHostIp());
    }
    
    /**
     * Parse response pdu to map key mib oid, value mibValue.
     *
     * @param responsePDU response pdu
     * @param index      row index
     * @return key mib oid, value mibValue
     */
    private Map<String, String> processResponsePDU(PDU responsePDU, String index) {
        Map<String, String> result = new LinkedHashMap<>();
        if (responsePDU == null) {
            return result;
        }
        final List<? extends VariableBinding> recVBs =
                responsePDU.getVariableBindings();
        for (final VariableBinding recVB : recVBs) {
            final OID oid = recVB.getOid();
            final String oidStr = oid.toString().substring(0,
                    oid.toString().lastIndexOf("." + index));
            this.processVariableBinding(result, recVB, oidStr);
        }
        return result;
    }
    
    /**
     * Put one received VariableBinding into the map as key mib oid, value mibValue.
     *
     * @param mibValues        structure of {mibOid, mibValue}
     * @param vb               the variableBinding received by snmp
     * @param oidStr           the oid is one of the vb list(oids) coreseponding to
     *                         this vb
     */
    private void processVariableBinding(Map<String, String> mibValues,
                                        VariableBinding vb,
                                        String oidStr) {
        // A null binding adds nothing, so the map can hold fewer entries than the request had
        // OIDs.
        if (null == vb) {
            return;
        }
        final String value = vb.getVariable().toString();
        mibValues.put(oidStr, value);
    }
    
    /**
     * A missing community or a failed decode gives an empty OctetString instead of an error, so
     * the probe in connect is what later shows that the device refuses the community.
     */
    private OctetString getCommunity(V1And2cSnmpParam snmpParam) {
        String community = snmpParam.getCommunity();
        if (Strings.isNullOrEmpty(community)) {
            LOGGER.error("getCommunity failed for wrong commu para");
            return new OctetString();
        }
        char[] decode = encrytor.decode(community.toCharArray());
        if (decode == null || decode.length == 0) {
            LOGGER.error("getCommunity failed for encrytor error");
            return new OctetString();
        }
        try {
            return new OctetString(String.valueOf(decode));
        } finally {
            // Clears the decoded chars once the OctetString has been built, or when building it
            // throws.
            this.encrytor.clearCharArray(decode);
        }
    }
    
    /**
     * Format target with param.
     */
    private void initTarget() throws CommException {
        // The address string has the form "udp:<host>/<port>", built from the param's host and
        // port.
        final String netPort = String.valueOf(this.param.obtainPort());
        Address addr = GenericAddress.parse("udp:" + this.param.obtainHostIp() + "/"
                + netPort);
        // Version 3 gives a user target whose security name is the v3 username. Any other version
        // number gives a community target marked v2c.
        if (this.param.obtainSnmpVersion() == 3) {
            this.target = new UserTarget();
            this.target.setAddress(addr);
            this.target.setSecurityLevel(getSecurityLevel());
            if (this.param instanceof V3SnmpParam) {
                this.target.setSecurityName(new OctetString(
                        ((V3SnmpParam) param).getUsername()));
            }
            this.target.setVersion(SnmpConstants.version3);
        } else {
            this.target = new CommunityTarget();
            if (this.param instanceof V1And2cSnmpParam) {
                OctetString octCommunity = this.getCommunity((V1And2cSnmpParam) this.param);
                if (octCommunity == null) {
                    throw new CommException(9, "COMMAND_OR_PARAM_VALIDATE");
                }
                ((CommunityTarget) this.target).setCommunity(octCommunity);
            }
            this.target.setAddress(addr);
            this.target.setVersion(SnmpConstants.version2c);
        }
        // Both target kinds share the same retry count and a 10000 ms timeout.
        this.target.setRetries(RETRIES);
        this.target.setTimeout(TIMEOUT_SECONDS * MILLISECOND);
    }
    
    /**
     * @return security level derived from the v3 auth and privacy modes
     */
    private int getSecurityLevel() {
        // Auth and privacy together give AUTH_PRIV, auth alone gives AUTH_NOPRIV, and no auth
        // gives NOAUTH_NOPRIV whatever the privacy mode is. For example, HMAC_SHA with
        // PrivacyType.NONE yields AUTH_NOPRIV.
        int level = SecurityLevel.NOAUTH_NOPRIV;
        if (this.param instanceof V3SnmpParam) {
            V3SnmpParam comuParam = (V3SnmpParam) this.param;
            if (comuParam.getAuthMode() != AuthType.NA &&
                    comuParam.getAuthMode() != AuthType.NONE) {
                if (comuParam.getPrivacyMode() != PrivacyType.NA &&
                        comuParam.getPrivacyMode() != PrivacyType.NONE) {
                    level = SecurityLevel.AUTH_PRIV;
                } else {
                    level = SecurityLevel.AUTH_NOPRIV;
                }
            }
        }
        return level;
    }
    
    /**
     * Send oids request and return PDU response.
     *
     * @param requirePDU oid request
     * @param multi      mulit table or column
     * @return PDU response from snmp
     * @throws CommException if any error
     */
    private PDU getResponsePDU(PDU requirePDU, boolean multi)
            throws CommException {
        // Sends synchronously and returns the reply PDU, or null on timeout. walkResultState stays
        // false unless the reply has the right request ID and an error status of noError or
        // genErr. Any other error status throws code 30, and a send failure throws code 20.
        walkResultState = false;
        PDU respPdu = null;
        ResponseEvent event = null;
        try {
            event = this.snmp.send(requirePDU, this.target);
        } catch (IOException e) {
            LOGGER.error("SNMP send Exception!");
            throw new CommException(20, "FAILED2SEND");
        }
        
        if (event == null) {
            LOGGER.error("SNMP timeout, responseEvent is null");
            return respPdu;
        }
        
        respPdu = event.getResponse();
        if (respPdu == null) {
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("SNMP responsePDU is NULL!, address="
                        + event.getPeerAddress());
            }
            return respPdu;
        } else if (!requirePDU.getRequestID().equals(respPdu.getRequestID())) {
            LOGGER.error(
                    "SNMP requirePud.getRequestID() != respPdu.getRequestID()");
            return respPdu;
        } else if (respPdu.getErrorStatus() != PDU.noError &&
                respPdu.getErrorStatus() != PDU.genErr) {
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("ResponsePDU failed ! respPDU=" + respPdu);
            }
            
            throw new CommException(30, "FAILED2RECEIVE");
        } else {
            // Bulk, next and row reads expect reply OIDs that differ from the request, so they
            // skip the OID check.
            if (multi) {
                walkResultState = true;
                return respPdu;
            }
            // Only connect reaches this check; a mismatch is logged and still counts as success.
            boolean isEqualOID = this.processResponseResult(requirePDU, respPdu);
            if (!isEqualOID) {
                LOGGER.error("SNMP responsePDU OID is not equal requirePDU OID!");
            }
            walkResultState = true;
        }
        return respPdu;
    }
    
    /**
     * A missing passphrase or a failed decode gives an empty OctetString, which goes into the
     * UsmUser as the auth passphrase.
     */
    private OctetString getAuthPassphrase(V3SnmpParam v3param) {
        String authphrase = v3param.getAuthPassphrase();
        if (Strings.isNullOrEmpty(authphrase)) {
            LOGGER.error("getAuthPassphrase failed for wrong commu para");
            return new OctetString();
        }
        char[] decode = this.encrytor.decode(authphrase.toCharArray());
        if (decode == null || decode.length == 0) {
            LOGGER.error("getAuthPassphrase failed for encrytor error");
            return new OctetString();
        }
        try {
            return new OctetString(String.valueOf(decode));
        } finally {
            this.encrytor.clearCharArray(decode);
        }
    }
    
    /**
     * Unlike the auth passphrase, a missing or undecodable privacy passphrase gives null, so the
     * UsmUser is built with a null privacy passphrase.
     */
    private OctetString getPrivPassphrase(V3SnmpParam v3param) {
        String privphrase = v3param.getEntcrptPassphrase();
        if (Strings.isNullOrEmpty(privphrase)) {
            LOGGER.error("getPrivPassphrase failed for wrong commu para");
            return null;
        }
        char[] decode = this.encrytor.decode(privphrase.toCharArray());
        if (decode == null || decode.length == 0) {
            LOGGER.error("getPrivPassphrase failed for encrytor error");
            return null;
        }
        try {
            return new OctetString(String.valueOf(decode));
        } finally {
            this.encrytor.clearCharArray(decode);
        }
    }
    
    /**
     * Init snmp v3 protocl type
     *
     * @param v3param V3SnmpParam
     */
    private void initSnmpv3(V3SnmpParam v3param) {
        // Drops whatever MPv3 model the dispatcher already has, so the model added at the end,
        // holding this session's USM and user, is the one that handles v3 messages.
        MessageProcessingModel oldModel = this.snmp.getMessageDispatcher()
                .getMessageProcessingModel(MessageProcessingModel.MPv3);
        if (oldModel != null) {
            this.snmp.getMessageDispatcher().removeMessageProcessingModel(
                    oldModel);
        }
        // Unknown or unset auth and privacy modes map to null protocol OIDs here.
        final OID authProtocol = this.getAuthMode(v3param);
        final OID privProtocol = this.getPrivacyMode(v3param);
        final OctetString authPassphrase = this.getAuthPassphrase(v3param);
        final OctetString encryptPassphrase = this.getPrivPassphrase(v3param);
        final OctetString securityName = new OctetString(v3param.getUsername());
        final UsmUser usmUser = new UsmUser(securityName, authProtocol,
                authPassphrase, privProtocol, encryptPassphrase);
        // A new local engine ID per session, with engine boots set to 0, goes into a USM that
        // holds only this one user.
        byte[] localEngineID = MPv3.createLocalEngineID();
        USM usm = new USM(SecurityProtocols.getInstance(),
                new OctetString(localEngineID), 0);
        
        usm.addUser(securityName, usmUser);
        
        this.snmp.getMessageDispatcher().addMessageProcessingModel(new MPv3(usm));
    }
    
    /**
     * Get auth mode object ID.
     *
     * @param v3param V3SnmpParam
     * @return OID
     */
    private OID getAuthMode(V3SnmpParam v3param) {
        // Maps the five supported auth types to SNMP4J protocol IDs; NA, NONE and any other value
        // return null.
        if (v3param.getAuthMode() == AuthType.HMAC_SHA) {
            return AuthSHA.ID;
        } else if (v3param.getAuthMode() == AuthType.HMAC_MD5) {
            return AuthMD5.ID;
        } else if (v3param.getAuthMode() == AuthType.SHA2_256) {
            return AuthHMAC192SHA256.ID;
        } else if (v3param.getAuthMode() == AuthType.SHA2_384) {
            return AuthHMAC256SHA384.ID;
        } else if (v3param.getAuthMode() == AuthType.SHA2_512) {
            return AuthHMAC384SHA512.ID;
        }
        return null;
    }
    
    /**
     * Get privacy mode object ID.
     *
     * @param v3param V3SnmpParam
     * @return OID
     */
    private OID getPrivacyMode(V3SnmpParam v3param) {
        // Maps the five supported privacy types to SNMP4J protocol IDs; NA, NONE and any other
        // value return null.
        if (v3param.getPrivacyMode() == PrivacyType.AES128) {
            return PrivAES128.ID;
        } else if (v3param.getPrivacyMode() == PrivacyType.AES192) {
            return PrivAES192.ID;
        } else if (v3param.getPrivacyMode() == PrivacyType.AES256) {
            return PrivAES256.ID;
        } else if (v3param.getPrivacyMode() == PrivacyType.DES56) {
            return PrivDES.ID;
        } else if (v3param.getPrivacyMode() == PrivacyType.DES3) {
            return Priv3DES.ID;
        }
        return null;
    }
    
    /**
     * Get query oids data
     *
     * @param oidString each element of the variable array stands for each
     *                  oid in the request pud
     * @return the request pud
     * @throws CommException mib format error
     */
    private PDU getPDU(String... oidString) throws CommException {
        // v3 needs a ScopedPDU and other versions use a plain PDU; the type is left at its
        // default, GET. Any exception while parsing an OID string becomes CommException 6003
        // "MIB_OID_FORMAT_ERROR".
        PDU pdu = null;
        try {
            if (this.param.obtainSnmpVersion() == 3) {
                pdu = new ScopedPDU();
            } else {
                pdu = new PDU();
            }
            for (String oid : oidString) {
                pdu.add(new VariableBinding(new OID(oid)));
            }
        } catch (Exception e) {
            LOGGER.error("OID Format exception!", e);
            throw new CommException(6003, "MIB_OID_FORMAT_ERROR", e);
        }
        return pdu;
    }
    
    /**
     * Check that every oid of the request pdu is present in the response pdu.
     *
     * @param requirePDU require PDU
     * @param respPdu    response pud
     * @return true, if both pdus hold the same oids.
     */
    private boolean processResponseResult(PDU requirePDU, PDU respPdu) {
        // Checks that both lists have the same size and that every request OID text occurs
        // somewhere in the reply; order is ignored, and each request OID scans the whole reply
        // list.
        List<? extends VariableBinding>
                requireVBs = requirePDU.getVariableBindings();
        List<? extends VariableBinding>
                responseVBs = respPdu.getVariableBindings();
        if (requireVBs == null || responseVBs == null ||
                requireVBs.size() != responseVBs.size()) {
            return false;
        }
        
        for (VariableBinding requireVB : requireVBs) {
            String requireOIDStr = requireVB.getOid().toString();
            boolean isEqual = false;
            for (VariableBinding responseVB : responseVBs) {
                String responseOIDStr = responseVB.getOid().toString();
                if (responseOIDStr.equals(requireOIDStr)) {
                    isEqual = true;
                    break;
                }
            }
            if (!isEqual) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Snmp batch get mib.eg: snmpwalk
     */
    private class SnmpBatchGetter {

        /**
         * Used only in the ONT-type walk. It gathers rows across all rounds, keyed by the index
         * without its last component, and is merged into the output once, after the loop ends.
         */
        private final Map<String, LinkedHashMap<String, String>> ontTypeMibValues = new HashMap<>();

        /**
         * Get batch Mib value by param of snmp protocol.eg: snmpwalk
         *
         * @param oidValues require mib oids
         * @param result    mibIndex,{mibName,mibValue}
         * @return mibIndex,{mibName,mibValue}
         */
        private Map<String, LinkedHashMap<String, String>> getBatchMibValue(String[] oidValues, BigDataStorager result) throws CommException, IOException {

            Map<String, LinkedHashMap<String, String>>
                    mibValues = new LinkedHashMap<>();
            // Resets the shared flag and the finish marker so the walk starts from a known state.
            SnmpProxy.this.walkResultState = true;
            isCollectFinish = false;

            if (null == oidValues || oidValues.length == 0) {
                return mibValues;
            }

            // transOid strips "type:" prefixes; oidSets keeps the column order that the handlers
            // rely on when they compute a column from a binding's position.
            List<String> oidSets = new ArrayList<>(oidValues.length);
            Map<String, String> oidTypes = new HashMap<>();
            transOid(oidValues, oidSets, oidTypes);

            Map<String, LinkedHashMap<String, String>> recycleMibValues = null;

            // The first round asks for the bare column OIDs; later rounds append lastIndex, the
            // last row index seen in column 0, so the GETBULK continues after that row. With
            // columns A and B and two repetitions, round one returns rows 1 and 2, sets lastIndex
            // to "2", and round two asks for A.2 and B.2.
            while (true) {
                List<String> requireOidSet = new ArrayList<>(oidSets.size());
                if (!lastIndex.isEmpty()) {
                    for (String requireOid : oidSets) {
                        requireOidSet.add(requireOid + "." + lastIndex);
                    }
                } else {
                    requireOidSet.addAll(oidSets);
                }

                StringBuilder sb = new StringBuilder();
                processRequireOidString(requireOidSet, sb);
                PDU requirePDU = this
                        .getBulkPDU(requireOidSet);
                PDU responsePDU = SnmpProxy.this
                        .getResponsePDU(requirePDU, true);
                // For this one single-column request, a null reply throws away everything
                // collected so far, storage included, and returns an empty map.
                if (responsePDU == null && oidValues.length == 1
                        && "1.3.6.1.4.1.2011.6.128.1.1.2.46.1.20".equals(oidValues[0])) {
                    LOGGER.error("ONT SNMP responsePDU is NULL!, clear all result, return null.");
                    if (result != null) {
                        result.clear();
                    }
                    return Collections.EMPTY_MAP;
                }

                // A timeout or a reply with a wrong request ID ends the walk quietly and keeps the
                // rows already collected; a null reply therefore never reaches processResponsePDU.
                if (!SnmpProxy.this.walkResultState) {
                    break;
                }
                recycleMibValues = processResponsePDU(responsePDU, oidSets, oidTypes);
                transMibValues(recycleMibValues, mibValues, result);
                // Set by a handler when column 0 leaves its subtree or reaches endOfMibView, or
                // when a reply holds no bindings; otherwise the loop asks for another round.
                if (isCollectFinish) {
                    break;
                }
            }

            // ONT rows grow across rounds, so they are flushed only here, after the walk has
            // ended.
            if (oidTypes.containsValue("hwGponDeviceOntRegisterInfoType")) {
                transMibValues(ontTypeMibValues, mibValues, result);
            }

            return mibValues;
        }

        private String lastIndex = "";
        private boolean isCollectFinish;

        /**
         * Splits entries like "hwX:1.2.3" into the OID "1.2.3" and the type "hwX"; an entry
         * without ':' gets the type "". A repeated OID appears twice in oidSets, but its last type
         * wins in oidTypes.
         */
        private void transOid(String[] oidValues, List<String> oidSets, Map<String, String> oidTypes) {
            for (String value : oidValues) {
                String oidValue = value;
                String oidType = "";
                if (oidValue.indexOf(':') >= 0) {
                    oidType = oidValue.split(":")[0];
                    oidValue = oidValue.split(":")[1];
                }
                oidSets.add(oidValue);
                oidTypes.put(oidValue, oidType);
            }

        }

        /**
         * Without storage, rows are merged into the returned map, and a repeated index replaces
         * the whole earlier row. With storage, each row is copied, gets its index under the key
         * "mibIndex", and is appended, while the returned map is left untouched.
         */
        private void transMibValues(Map<String, LinkedHashMap<String, String>> recycleMibValues,
                                    Map<String, LinkedHashMap<String, String>> mibValues, BigDataStorager result) throws IOException {
            if (result == null) {
                mibValues.putAll(recycleMibValues);
            } else {
                for (Map.Entry<String, LinkedHashMap<String, String>> eachRow : recycleMibValues.entrySet()) {
                    LinkedHashMap<String, String> resultMap = new LinkedHashMap<String, String>();
                    for (Map.Entry<String, String> eachMibs : eachRow.getValue().entrySet()) {
                        resultMap.put(eachMibs.getKey(), eachMibs.getValue());
                    }
                    resultMap.put("mibIndex", eachRow.getKey());
                    result.append(resultMap);
                }
            }
        }

        private void processRequireOidString(List<String> requireOidSet,
                                             StringBuilder sb) {
            boolean isFirstElement = true;
            for (String requireOid : requireOidSet) {
                if (isFirstElement) {
                    isFirstElement = false;
                } else {
                    sb.append(',');
                }
                sb.append(requireOid);
            }
        }

        /**
         * @param responsePDU response pdu
         * @param oids        query oids
         */
        private Map<String, LinkedHashMap<String, String>> processResponsePDU(
                PDU responsePDU, List<String> oids, Map<String, String> oidTypes) {
            // GETBULK with nonRepeaters 0 returns bindings one repetition at a time, each holding
            // every column in request order, so position i belongs to column i % columns. The
            // handler is chosen from the type names, and a false return from it drops the rest of
            // this reply.
            Map<String, LinkedHashMap<String, String>>
                    mibValues = new LinkedHashMap<>();
            final List<? extends VariableBinding> recVBs =
                    responsePDU.getVariableBindings();
            if (recVBs == null) {
                return mibValues;
            }
            Map<String, Object> map = new ConcurrentHashMap<>();
            map.put(OIDS, oids);
            map.put("oidTypes", oidTypes);
            map.put(MIB_VALUES, mibValues);
            // An empty binding list means the device has nothing more, so the walk ends.
            if (recVBs.isEmpty()) {
                isCollectFinish = true;
                LOGGER.error("recVBs is empty. collect finish. responsePDU={}",
                        responsePDU.toString());
            } else {
                for (int i = 0; i < recVBs.size(); i++) {
                    VariableBinding recVB = recVBs.get(i);
                    if (recVB != null) {
                        map.put(REC_VB, recVB);
                        map.put("i", i);
                        boolean ret;
                        if (this.isInExceptionCase(oidTypes)) {
                            ret = handleExceptionCase(map);
                        } else if (oidTypes.containsValue("hwGponDeviceOntRegisterInfoType")) {
                            ret = handleOntTypeMib(map);
                        } else {
                            ret = handleNormalCase(map);
                        }

                        if (!ret) {
                            break;
                        }
                    }
                }
            }
            
            return mibValues;
        }
        
        /**
         * Check oid if actual responce oid or not
         *
         * @param oids     array of oids
         * @param columnNo the column No of mib value in the SNMP response message
         * @param oidStr   String of trimmed oid
         * @return the queried oid of the column
         */
        private String analyzerOid(List<String> oids, int columnNo, String oidStr) {
            // Both branches return oids.get(columnNo), so the result is always the queried column
            // for this position; the parent of oidStr only decides which branch runs.
            String oid = oidStr.substring(0, oidStr.lastIndexOf('.'));
            if (oids.get(columnNo).equals(oid)) {
                return oid;
            } else {
                return oids.get(columnNo);
            }
        }

        /**
         * A bulk request with nonRepeaters 0, so every OID repeats up to DEFAULT_MAXNUMROWS times.
         * The version is read through getSnmpVersion, not obtainSnmpVersion as elsewhere.
         */
        private PDU getBulkPDU(List<String> requireOidSet) {
            PDU pdu = null;
            if (SnmpProxy.this.param.getSnmpVersion() == 3) {
                pdu = new ScopedPDU();
            } else {
                pdu = new PDU();
            }
            pdu.setType(PDU.GETBULK);
            pdu.setMaxRepetitions(DEFAULT_MAXNUMROWS);
            pdu.setNonRepeaters(0);
            for (String oid : requireOidSet) {
                pdu.add(new VariableBinding(new OID(oid)));
            }
            return pdu;
        }

        /**
         * When any of these type names is present, every binding is matched to a column by OID
         * prefix instead of by its position.
         */
        private boolean isInExceptionCase(Map<String, String> oidTypes) {
            // tables whose rows are matched by oid prefix instead of column position
            if (oidTypes.containsValue("hwPwe3TnlName")
                    || oidTypes.containsValue("hwVplsVsiName")
                    || oidTypes.containsValue("hwBgpVpnTunnelVrfName")) {
                return true;
            }
            if (oidTypes.containsValue("hwCpuDevDuty")
                    || oidTypes.containsValue("hwMemoryDevSize")
                    || oidTypes.containsValue("hwMemoryDevFree")) {
                return true;
            }
            return false;
        }

        /**
         * Returns the first queried column whose text plus "." begins oidStr, so when columns
         * nest, their order in oids decides the match; returns null when the binding lies under no
         * queried column.
         */
        private String extractMatchOid(List<String> oids, String oidStr) {
            for (String tempOid : oids) {
                if (oidStr.startsWith(tempOid + '.')) {
                    return tempOid;
                }
            }
            return null;
        }

        /**
         * A binding outside every queried column, or one with the value endOfMibView, ends the
         * walk in any column, not just column 0.
         */
        private boolean handleExceptionCase(Map<String, Object> map) {
            VariableBinding recVB = (VariableBinding) map.get(REC_VB);
            int i = (int) map.get("i");
            List<String> oids = (List<String>) map.get(OIDS);
            int columnNo = i % oids.size();
            String oidStr = recVB.getOid().toString();
            String value = recVB.getVariable().toString();

            String oid = "";
            boolean isOidMatch = false;
            String matchOid = extractMatchOid(oids, oidStr);
            if (matchOid != null) {
                isOidMatch = true;
                oid = matchOid;
            }

            if (!isOidMatch || "endOfMibView".equals(value)) {
                isCollectFinish = true;
                return false;
            }
            // Past the end of its own column a binding may fall under another queried column. As in
            // the normal case, that ends the walk in column 0 and is skipped in later columns.
            if (!oid.equals(oids.get(columnNo))) {
                if (columnNo == 0) {
                    isCollectFinish = true;
                    return false;
                }
                return true;
            }

            // The index is the OID with the column prefix removed; column "1.2.3" and binding
            // "1.2.3.5.1" give "5.1".
            String index = oidStr.replaceAll(oid + "\\.", "");
            if (index.isEmpty()) {
                return true;
            }

            Map<String, LinkedHashMap<String, String>> mibValues = (Map<String, LinkedHashMap<String, String>>) map
                    .get(MIB_VALUES);
            LinkedHashMap<String, String> rowMibValue = mibValues.get(index);
            if (rowMibValue == null) {
                rowMibValue = new LinkedHashMap<>();
                mibValues.put(index, rowMibValue);
            }

            Map<String, String> oidTypes = (Map<String, String>) map
                    .get("oidTypes");
            // A typed column is stored under "type:oid", e.g. "hwCpuDevDuty:1.2.3"; an untyped one
            // is stored under the bare OID.
            String oidType = oidTypes.get(oid);
            String oidKey = oid;
            if (!oidType.isEmpty()) {
                oidKey = new StringBuilder().append(oidType)
                        .append(":").append(oid)
                        .toString();
            }
            rowMibValue.put(oidKey, value);
            // Only column 0 sets where the next round starts, as in the normal case.
            if (columnNo == 0) {
                lastIndex = index;
            }
            return true;
        }

        /**
         * The index splits into ifIndex, everything before its last component, and id, the last
         * component. Rows are keyed by ifIndex in ontTypeMibValues, so the entries for one ifIndex
         * merge into one row across rounds.
         */
        private boolean handleOntTypeMib(Map<String, Object> map) {
            VariableBinding recVB = (VariableBinding) map.get(REC_VB);
            int i = (int) map.get("i");
            List<String> oids = (List<String>) map.get(OIDS);
            int allOidSize = oids.size();
            String oidStr = recVB.getOid().toString();
            String value = recVB.getVariable().toString();

            int columnNo = i % allOidSize;
            String oid = analyzerOid(oids, columnNo, oidStr);
            if (!oidStr.startsWith(oid + ".")
                    || "endOfMibView".equals(value)) {
                if (columnNo == 0) {
                    isCollectFinish = true;
                    return false;
                }
                return true;
            }
            String index = oidStr.replaceAll(oid + "\\.", "");
            String ifIndex = index.substring(0, index.lastIndexOf('.'));
            String id = index.substring(index.lastIndexOf('.') + 1);

            // lastIndex moves forward before the filter below, so a row dropped by the filter
            // still advances the next round.
            if (columnNo == 0) {
                lastIndex = index;
            }
            
            // An empty ifIndex is skipped, and so is an empty value unless id is "0". Index "7.0"
            // with an empty value is kept; "7.2" with an empty value is dropped.
            if (ifIndex.isEmpty() || !"0".equals(id) && StringUtils.isEmpty(
                    value)) {
                return true;
            }
            LinkedHashMap<String, String> rowMibValue =
                    ontTypeMibValues.computeIfAbsent(ifIndex, key -> new LinkedHashMap<>());
            
            Map<String, String> oidTypes = (Map<String, String>) map
                    .get("oidTypes");
            String oidType = oidTypes.get(oid);
            String oidKey = oid;
            if (!oidType.isEmpty()) {
                oidKey = new StringBuilder().append(oidType)
                        .append(":").append(oid)
                        .toString();
            }
            rowMibValue.put(oidKey, value);
            return true;
        }

        /**
         * Out of its column's subtree, or at endOfMibView, column 0 ends the walk and drops the
         * rest of the reply, while another column only skips this binding. Kept values are grouped
         * into rows by index, in the order their columns arrive.
         */
        private boolean handleNormalCase(Map<String, Object> map) {
            VariableBinding recVB = (VariableBinding) map.get(REC_VB);
            int i = (int) map.get("i");
            List<String> oids = (List<String>) map.get(OIDS);
            int allOidSize = oids.size();
            String oidStr = recVB.getOid().toString();
            String value = recVB.getVariable().toString();

            int columnNo = i % allOidSize;
            String oid = analyzerOid(oids, columnNo, oidStr);
            if (!oidStr.startsWith(oid + ".")
                    || "endOfMibView".equals(value)) {
                if (columnNo == 0) {
                    isCollectFinish = true;
                    return false;
                }
                return true;
            }
            // Under this one column prefix OCTET STRING values are shown as hex, for example
            // 00:1a:2b:3c:4d:5e, instead of as text.
            if (recVB.getVariable().getSyntax() == SMIConstants.SYNTAX_OCTET_STRING &&
                    oidStr.startsWith("1.3.6.1.2.1.2.2.1.6")) {
                OctetString os = (OctetString) recVB.getVariable();
                value = os.toHexString();
            }
            String index = oidStr.replaceAll(oid + "\\.", "");
            if (index.isEmpty()) {
                return true;
            }
            
            Map<String, LinkedHashMap<String, String>> mibValues = (Map<String, LinkedHashMap<String, String>>) map
                    .get(MIB_VALUES);
            LinkedHashMap<String, String> rowMibValue = mibValues.get(index);
            if (rowMibValue == null) {
                rowMibValue = new LinkedHashMap<>();
                mibValues.put(index, rowMibValue);
            }

            Map<String, String> oidTypes = (Map<String, String>) map
                    .get("oidTypes");
            String oidType = oidTypes.get(oid);
            String oidKey = oid;
            if (!oidType.isEmpty()) {
                oidKey = new StringBuilder().append(oidType)
                        .append(":").append(oid)
                        .toString();
            }
            rowMibValue.put(oidKey, value);
            // Only column 0 sets where the next round starts, so a column that has ended early
            // does not move the walk.
            if (columnNo == 0) {
                lastIndex = index;
            }
            return true;
        }

    }

    /**
     * Snmp get next mib value.eg: get nextOid
     */
    private class SnmpNextGetter {

        /**
         * Get series mib value of group oids.eg: get the nextOid of
         * 1.3.6.1.4.1.2011.6.1...
         *
         * @param oids group tree oids
         * @return mibOid,MibValue
         */
        private Map<String, String> getNextMibValue(String[] oids)
                throws CommException {

            // Sends one GETNEXT for all OIDs with multi true. The result is keyed by the OIDs the
            // device returns, which are the successors of the ones requested.
            final PDU nextPdu = this.getNextPDU(oids);

            final PDU respPDU = SnmpProxy.this.getResponsePDU(nextPdu, true);

            if (respPDU == null) {
                LOGGER.error("respPDU == null");
                return null;
            }

            final List<? extends VariableBinding> respVbs = respPDU.getVariableBindings();

            // An empty binding list gives null rather than an empty map.
            if (respVbs.isEmpty()) {
                return null;
            }

            Map<String, String> result = new LinkedHashMap<>();
            for (int i = 0; i < respVbs.size(); i++) {
                final VariableBinding recVB = respVbs.get(i);
                this.processGetNextVariableBinding(result, recVB);
            }

            return result;
        }

        /**
         * Get oids request pud.
         *
         * @param requireOidSet oids
         * @return require pud
         * @throws CommException mib format error
         */
        private PDU getNextPDU(String[] requireOidSet) throws CommException {
            // Built through getPDU, so a malformed OID throws code 6003 and v3 gets a ScopedPDU;
            // only the type is then changed to GETNEXT.
            final PDU pdu = SnmpProxy.this.getPDU(requireOidSet);
            pdu.setType(PDU.GETNEXT);
            pdu.setMaxRepetitions(DEFAULT_MAXNUMROWS);
            pdu.setNonRepeaters(0);
            return pdu;
        }

        /**
         * Put one received VariableBinding into the map as key mib oid, value
         * mibValue.
         *
         * @param mibValues structure of {mibOid, mibValue}
         * @param vb        the variableBinding received by snmp
         */
        private void processGetNextVariableBinding(
                Map<String, String> mibValues, VariableBinding vb) {
            // A null binding is skipped; others are stored under their full OID text, and a
            // repeated OID keeps its last value.
            if (null == vb) {
                return;
            }
            final String value = vb.getVariable().toString();
            mibValues.put(vb.getOid().toString(), value);
        }
    }
}
