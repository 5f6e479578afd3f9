package com.seldabex.jturbo.tds;

import java.sql.SQLException;

/**
 * A protocol or channel failure raised by the TDS layer.
 */
public class TdsException extends SQLException {
    public TdsException(String message) {
        super(message);
    }
}
