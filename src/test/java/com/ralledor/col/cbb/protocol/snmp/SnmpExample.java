package com.ralledor.col.cbb.protocol.snmp;

import com.ralledor.col.cbb.protocol.bigdata.BigDataStorager;
import com.ralledor.col.cbb.protocol.restproxy.snmp.model.SnmpCreateReq;

import java.util.Map;

/**
 * Example: reads sysDescr, sysName and the interfaces of an agent.
 * <p>
 * Arguments: host port community (v2c), or host port user authMode authPassphrase privacyMode
 * privacyPassphrase (v3). Secrets are given encoded (Base64), modes by their AuthType and
 * PrivacyType names.
 * </p>
 */
public final class SnmpExample {
    private SnmpExample() {
    }

    public static void main(String[] args) {
        // exit code 1 on failure, with the stack trace
        try {
            // Only main calls System.exit, so run may simply throw.
            run(args);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        // Exits even if other threads still run.
        System.exit(0);
    }

    private static void run(String[] args) throws Exception {
        SnmpCreateReq req = new SnmpCreateReq();
        req.setHostIp(args[0]);
        req.setPort(Integer.parseInt(args[1]));
        // Exactly three arguments means v2c; any other count is read as v3 and needs seven, else
        // the index error ends with code 1.
        if (args.length == 3) {
            req.setVersion(2);
            req.setCommunity(args[2]);
        } else {
            req.setVersion(3);
            req.setUsername(args[2]);
            req.setAuthMode(args[3]);
            req.setAuthPassphrase(args[4]);
            req.setPrivacyMode(args[5]);
            req.setEntcrptPassphrase(args[6]);
        }
        // Returns the cache key; the proxy is then looked up by it.
        String key = SnmpProxyCache.addSnmpProxy(req);
        SnmpProxy snmpProxy = SnmpProxyCache.getSnmpProxy(key);
        System.out.println("session " + key);
        // Columns without instance; "0" is the index, and results are keyed by the column.
        System.out.println("system " + snmpProxy.getMibValue(
                new String[] {"1.3.6.1.2.1.1.1", "1.3.6.1.2.1.1.5"}, "0"));
        System.out.println("next of sysName " + snmpProxy.getNextMibValue(new String[] {"1.3.6.1.2.1.1.5.0"}));
        // The whole "ifDescr:..." string, label included, is the key of that column in each row.
        String[] columns = {"ifDescr:1.3.6.1.2.1.2.2.1.2", "1.3.6.1.2.1.2.2.1.6"};
        System.out.println("ifTable " + snmpProxy.getBatchMibValue(columns));
        // Same walk, but rows go to the printer one by one instead of into a map.
        snmpProxy.getBatchMibValue(columns, new BigDataStoragerPrinter());
        // After release the proxy refuses calls with code 88888888.
        snmpProxy.release();
    }

    /**
     * Prints each row of a walk.
     */
    private static final class BigDataStoragerPrinter implements BigDataStorager {
        @Override
        public void append(Map<String, String> row) {
            System.out.println("row " + row);
        }

        @Override
        public void clear() {
            System.out.println("clear");
        }
    }
}
