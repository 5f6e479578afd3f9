package com.seldabex.jturbo.tds;

/**
 * A response token the driver does not know.
 */
public class UnknownResponseException extends TdsException {
    public UnknownResponseException(byte token) {
        super("token 0x" + Integer.toHexString(token & 0xFF));
    }
}
