package com.seldabex.jturbo.driver;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.DriverManager;
import java.sql.SQLException;
import org.junit.Test;

/**
 * The licence check comes first (J1): with no key, and with a key the licence library refuses,
 * DriverManager.getConnection is refused before any login. Connection's static licence state is
 * put back as the class starts for the test and restored after, since the tests share a JVM.
 */
public class LicenceTest {

    private static final String[] STATE = {"licenseChecked", "licensedConnections", "licenseLogged"};

    @Test
    public void connectionIsRefusedWithoutAValidLicence() throws Exception {
        Class.forName("com.seldabex.jturbo.driver.Driver");
        Object[] saved = new Object[STATE.length];
        Object[] initial = {Boolean.FALSE, Integer.valueOf(-1), Boolean.FALSE};
        String savedKey = Driver.getLicenseKey();
        try (ServerSocket server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            for (int i = 0; i < STATE.length; i++) {
                Field f = Connection.class.getDeclaredField(STATE[i]);
                f.setAccessible(true);
                saved[i] = f.get(null);
                f.set(null, initial[i]);
            }
            String url = "jdbc:JTurbo://127.0.0.1:" + server.getLocalPort() + "/db";
            Driver.setLicenseKey(null);
            assertRefused(url, "Failed to find LicenseKey.properties");
            Driver.setLicenseKey("ABCD-1234-EFGH-5678");
            assertRefused(url, "The license key ABCD-1234-EFGH-5678 is invalid");
        } finally {
            Driver.setLicenseKey(savedKey);
            for (int i = 0; i < STATE.length; i++) {
                Field f = Connection.class.getDeclaredField(STATE[i]);
                f.setAccessible(true);
                if (saved[i] != null) {
                    f.set(null, saved[i]);
                }
            }
        }
    }

    private static void assertRefused(String url, String message) {
        try {
            DriverManager.getConnection(url, "sa", "secret").close();
            fail("connected without a licence");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith(message));
        }
    }
}
