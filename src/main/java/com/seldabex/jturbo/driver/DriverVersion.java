package com.seldabex.jturbo.driver;

/**
 * The driver's version numbers: 3.0, as its name "JTurbo 3.0.2p11" gives.
 */
public class DriverVersion {

    public static int getMajor() {
        return 3;
    }

    public static int getMinor() {
        return 0;
    }
}
