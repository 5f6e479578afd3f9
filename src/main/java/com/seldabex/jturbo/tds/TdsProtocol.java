package com.seldabex.jturbo.tds;

/**
 * The TDS session type; TdsConnection implements it.
 */
public interface TdsProtocol {
}
