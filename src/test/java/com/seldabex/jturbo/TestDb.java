package com.seldabex.jturbo;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;

import stubs.tdsserver.TdsServer;

/**
 * Test helper: starts the stand-in server once per JVM on a free port, leaves the driver's licence
 * state as a fully licensed key check leaves it, registers the driver and gives its URL.
 */
public final class TestDb {
    public static final String DATABASE = "testdb", USER = "sa", PASSWORD = "sa";
    private static TdsServer server;

    private TestDb() {
    }

    /** The URL of the stand-in server, in the driver's jdbc:JTurbo://host:port/database form. */
    public static synchronized String url() throws Exception {
        if (server == null) {
            server = TdsServer.start(0, DATABASE, USER, PASSWORD);
            license("com.seldabex.jturbo.driver.Connection", "LICENSE_LEVEL", "licensedConnections");
            Class.forName("com.seldabex.jturbo.driver.Driver");
        }
        return "jdbc:JTurbo://127.0.0.1:" + server.getPort() + "/" + DATABASE;
    }

    public static int port() throws Exception {
        url();
        return server.getPort();
    }

    /** A fresh connection through DriverManager. */
    public static Connection connect() throws Exception {
        return DriverManager.getConnection(url(), USER, PASSWORD);
    }

    /** What a fully licensed check leaves: checked, and the unlimited connection level. */
    private static void license(String className, String level, String count) throws Exception {
        Class<?> c = Class.forName(className);
        set(c, "licenseChecked", Boolean.TRUE);
        Field f = c.getDeclaredField(level);
        f.setAccessible(true);
        set(c, count, f.get(null));
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
