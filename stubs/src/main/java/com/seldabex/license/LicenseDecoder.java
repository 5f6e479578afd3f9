package com.seldabex.license;

/**
 * Stand-in for the maker's licence library, which can't be had. It holds only the members that
 * driver.JTurboConnection calls and refuses every key: each member throws
 * IllegalArgumentException, which the caller reports as an invalid key.
 */
public class LicenseDecoder {

    static final String REFUSED = LicenseKeyDecoder.REFUSED;

    public static long decode(String key) { throw new IllegalArgumentException(REFUSED); }
    public static int getProductCode(long key) { throw new IllegalArgumentException(REFUSED); }
    public static int getLicenseType(long key) { throw new IllegalArgumentException(REFUSED); }
    public static int getMinorVersion(long key) { throw new IllegalArgumentException(REFUSED); }
    public static boolean isExpired(long key) { throw new IllegalArgumentException(REFUSED); }
    public static int getExpirationMonth(long key) { throw new IllegalArgumentException(REFUSED); }
    public static int getExpirationDay(long key) { throw new IllegalArgumentException(REFUSED); }
    public static int getExpirationYear(long key) { throw new IllegalArgumentException(REFUSED); }
}
