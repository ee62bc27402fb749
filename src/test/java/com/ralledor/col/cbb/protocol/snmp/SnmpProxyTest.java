/*
 * Tests the read calls of SnmpProxy on one v2c session opened once for the class: gets by column
 * and index, get-next, and table walks returned as a map or streamed into a BigDataStorager. Table
 * checks compare row counts with ifNumber.0 and values with plain gets, so they hold whatever
 * interfaces the host has.
 */
package com.ralledor.col.cbb.protocol.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralledor.col.cbb.protocol.bigdata.BigDataStorager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class SnmpProxyTest {
    private static final String IF_DESCR = "1.3.6.1.2.1.2.2.1.2";
    private static final String IF_TYPE = "1.3.6.1.2.1.2.2.1.3";
    private static final String IF_PHYS_ADDRESS = "1.3.6.1.2.1.2.2.1.6";

    private static SnmpProxy snmpProxy;
    /**
     rows of ifTable, from ifNumber.0
     */
    private static int ifNumber;

    @BeforeClass
    public static void connect() throws Exception {
        SnmpAgent.start();
        snmpProxy = SnmpProxyCache.getSnmpProxy(
                SnmpProxyCache.addSnmpProxy(SnmpProxyCacheTest.communityReq(2, SnmpAgent.PORT)));
        // ifNumber.0 is read with index "0" and parsed; a non-numeric answer fails the setup.
        ifNumber = Integer.parseInt(snmpProxy.getMibValue(new String[] {"1.3.6.1.2.1.2.1"}, "0").get("1.3.6.1.2.1.2.1"));
    }

    /**
     * Rows appended to it, in order.
     */
    private static final class ListStorager implements BigDataStorager {
        /**
         * Rows are kept as handed in, so tests check exactly what the walk appended.
         */
        private final List<Map<String, String>> rows = new ArrayList<>();

        @Override
        public void append(Map<String, String> row) {
            rows.add(row);
        }

        @Override
        public void clear() {
            rows.clear();
        }
    }

    @Test
    public void getMibValueKeysValuesByColumn() throws Exception {
        Map<String, String> values = snmpProxy.getMibValue(new String[] {"1.3.6.1.2.1.1.5", "1.3.6.1.2.1.1.6"}, "0");
        // Keys are the column OIDs without the index, in request order, as the string compare
        // requires.
        assertEquals("{1.3.6.1.2.1.1.5=snmp-test-agent, 1.3.6.1.2.1.1.6=lab}", values.toString());
    }

    @Test
    public void getNextMibValueGivesSuccessors() throws Exception {
        Map<String, String> values = snmpProxy.getNextMibValue(new String[] {"1.3.6.1.2.1.1.5.0", "1.3.6.1.2.1.1.5"});
        // Keys are the OIDs of the successors, not the requested ones: the bare column's next is
        // its instance .0, and the next of sysName.0 is sysLocation.0.
        assertEquals("{1.3.6.1.2.1.1.6.0=lab, 1.3.6.1.2.1.1.5.0=snmp-test-agent}", values.toString());
    }

    @Test
    public void getBatchMibValueWalksTableIntoRows() throws Exception {
        // A "name:" prefix on a column makes the whole prefixed string the key in each row.
        String descrKey = "ifDescr:" + IF_DESCR;
        Map<String, LinkedHashMap<String, String>> rows =
                snmpProxy.getBatchMibValue(new String[] {descrKey, IF_PHYS_ADDRESS});
        assertEquals(ifNumber, rows.size());
        for (Map.Entry<String, LinkedHashMap<String, String>> row : rows.entrySet()) {
            // Row keys are table indexes: each row is checked against a plain get of ifDescr at
            // that index.
            String descr = snmpProxy.getMibValue(new String[] {IF_DESCR}, row.getKey()).get(IF_DESCR);
            assertEquals(descr, row.getValue().get(descrKey));
            // A physical address comes back as lowercase hex bytes joined by ':', or empty.
            assertTrue(row.getValue().get(IF_PHYS_ADDRESS).matches("([0-9a-f]{2}(:[0-9a-f]{2})*)?"));
            assertEquals(2, row.getValue().size());
        }

        ListStorager storage = new ListStorager();
        snmpProxy.getBatchMibValue(new String[] {descrKey, IF_PHYS_ADDRESS}, storage);
        assertEquals(ifNumber, storage.rows.size());
        for (Map<String, String> row : storage.rows) {
            // A streamed row must equal the map row for the same index plus its mibIndex entry.
            Map<String, String> expected = new LinkedHashMap<>(rows.get(row.get("mibIndex")));
            expected.put("mibIndex", row.get("mibIndex"));
            assertEquals(expected, row);
        }
    }

    @Test(timeout = 20000)
    public void prefixMatchedColumnsAreWalkedTogether() throws Exception {
        // Prefixes that begin alike must still keep their columns apart, value by value, as in the
        // walk without prefixes.
        String[] columns = {"hwMemoryDevSize:" + IF_DESCR, "hwMemoryDevFree:" + IF_TYPE};
        Map<String, LinkedHashMap<String, String>> expected =
                snmpProxy.getBatchMibValue(new String[] {IF_DESCR, IF_TYPE});
        Map<String, LinkedHashMap<String, String>> rows = snmpProxy.getBatchMibValue(columns);
        assertEquals(ifNumber, rows.size());
        for (Map.Entry<String, LinkedHashMap<String, String>> row : expected.entrySet()) {
            assertEquals(row.getValue().get(IF_DESCR), rows.get(row.getKey()).get(columns[0]));
            assertEquals(row.getValue().get(IF_TYPE), rows.get(row.getKey()).get(columns[1]));
        }

        ListStorager storage = new ListStorager();
        snmpProxy.getBatchMibValue(columns, storage);
        assertEquals(ifNumber, storage.rows.size());
        for (Map<String, String> row : storage.rows) {
            // Two columns plus mibIndex.
            assertEquals(3, row.size());
        }
    }
}
