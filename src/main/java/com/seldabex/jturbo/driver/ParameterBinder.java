package com.seldabex.jturbo.driver;

import java.sql.SQLException;

/**
 * Checks the parameters of a statement before it is sent.
 */
class ParameterBinder
{
  /* Every parameter must have been set or registered. */
  static void bind(ColumnBuffer[] params)
    throws SQLException
  {
    for (int i = 0; i < params.length; i++) {
      if (!params[i].assigned) {
        throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Parameter " + (i + 1) + " has not been set", "07001");
      }
    }
  }
}
