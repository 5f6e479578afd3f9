package com.seldabex.license;

import java.util.Date;

/**
 * Stand-in for the maker's licence library, which can't be had. It holds only the members that
 * driver.Connection calls and refuses every key: each member throws IllegalArgumentException,
 * which the caller reports as an invalid key.
 */
public class LicenseKeyDecoder {

    static final String REFUSED = "no licence library: every key is refused";

    public static long decode(String key) { throw new IllegalArgumentException(REFUSED); }
    public static int getProduct(long key) { throw new IllegalArgumentException(REFUSED); }
    public static int getLicenseType(long key) { throw new IllegalArgumentException(REFUSED); }
    public static int getMajorVersion(long key) { throw new IllegalArgumentException(REFUSED); }
    public static boolean isExpired(long key) { throw new IllegalArgumentException(REFUSED); }
    public static int getExpiryMonth(long key) { throw new IllegalArgumentException(REFUSED); }
    public static int getExpiryDay(long key) { throw new IllegalArgumentException(REFUSED); }
    public static int getExpiryYear(long key) { throw new IllegalArgumentException(REFUSED); }
    public static Date getExpiryDate(long key) { throw new IllegalArgumentException(REFUSED); }
}
