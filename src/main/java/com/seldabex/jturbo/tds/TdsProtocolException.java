package com.seldabex.jturbo.tds;

/**
 * The name the 003 packets use for TdsException.
 */
public class TdsProtocolException extends TdsException {
    public TdsProtocolException(String message) {
        super(message);
    }
}
