/*
 * Starts one local snmpd for all test classes in the JVM: the static process field makes later
 * start calls return at once, and readiness is read from the agent's log. Tests build their
 * requests from HOST, PORT and COMMUNITY.
 */
package com.ralledor.col.cbb.protocol.snmp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The agent of the tests: net-snmp's snmpd, started once a test JVM from src/test/resources/snmpd.conf
 * and stopped when the JVM exits.
 */
final class SnmpAgent {
    static final String HOST = "127.0.0.1";
    static final int PORT = 1161;
    /**
     "public", encoded
     */
    static final String COMMUNITY = "cHVibGlj";

    private static Process snmpd;

    private SnmpAgent() {
    }

    /**
     * Synchronized so that two test classes starting at once cannot launch two agents on the same
     * port.
     */
    static synchronized void start() throws Exception {
        if (snmpd != null) {
            return;
        }
        // A fresh temp directory per start holds the pid file, the persistent state and the log,
        // so no state is carried over from earlier runs.
        Path dir = Files.createTempDirectory("snmpd");
        ProcessBuilder builder = new ProcessBuilder("/usr/sbin/snmpd", "-f", "-Lo", "-C", "-c",
                new File("src/test/resources/snmpd.conf").getAbsolutePath(), "-p", dir.resolve("pid").toString());
        builder.environment().put("SNMP_PERSISTENT_DIR", dir.toString());
        builder.environment().put("MIBS", "");
        File log = dir.resolve("snmpd.log").toFile();
        snmpd = builder.redirectErrorStream(true).redirectOutput(log).start();
        Runtime.getRuntime().addShutdownHook(new Thread(snmpd::destroy));
        // snmpd logs its version once it listens
        for (int i = 0; i < 100 && snmpd.isAlive(); i++) {
            if (new String(Files.readAllBytes(log.toPath())).contains("NET-SNMP version")) {
                return;
            }
            Thread.sleep(100);
        }
        // Reached when snmpd exits, or after 100 polls of 100 ms (about 10 s) without the version
        // line; the log goes into the message.
        throw new IllegalStateException("snmpd did not start: " + new String(Files.readAllBytes(log.toPath())));
    }
}
