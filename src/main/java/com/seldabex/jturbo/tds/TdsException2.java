package com.seldabex.jturbo.tds;

/**
 * The name the 001 packets use for TdsException.
 */
public class TdsException2 extends TdsException {
    public TdsException2(String message) {
        super(message);
    }
}
