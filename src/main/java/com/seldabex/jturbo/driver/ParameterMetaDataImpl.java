/*
 * Answers each parameter query by passing the parameter index straight to the wrapped
 * ResultSetMetaData as a column index, so parameter 2 reads column 2, and the parameter count is
 * that column count.
 */
package com.seldabex.jturbo.driver;

import java.sql.ParameterMetaData;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Parameter metadata read from the columns the parameters are compared with or assigned to.
 */
public class ParameterMetaDataImpl implements ParameterMetaData
{
  private ResultSetMetaData metaData;

  /**
   * The metadata is kept as given, and each query reads it at call time.
   */
  public ParameterMetaDataImpl(ResultSetMetaData metaData)
  {
    this.metaData = metaData;
  }

  public int getParameterCount() throws SQLException
  {
    return metaData.getColumnCount();
  }

  public int isNullable(int param) throws SQLException
  {
    return metaData.isNullable(param);
  }

  public boolean isSigned(int param) throws SQLException
  {
    return metaData.isSigned(param);
  }

  public int getPrecision(int param) throws SQLException
  {
    return metaData.getPrecision(param);
  }

  public int getScale(int param) throws SQLException
  {
    return metaData.getScale(param);
  }

  public int getParameterType(int param) throws SQLException
  {
    return metaData.getColumnType(param);
  }

  public String getParameterTypeName(int param) throws SQLException
  {
    return metaData.getColumnTypeName(param);
  }

  public String getParameterClassName(int param) throws SQLException
  {
    return metaData.getColumnClassName(param);
  }

  /**
   * Every parameter is reported as input-only, and param is not checked against the count.
   */
  public int getParameterMode(int param) throws SQLException
  {
    return parameterModeIn;
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException
  {
    return iface.isInstance(this);
  }

  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    // Only this object itself can be unwrapped, and the wrapped metadata is never returned;
    // isWrapperFor applies the same test.
    if (iface.isInstance(this)) return iface.cast(this);
    throw new SQLException("Not a wrapper for " + iface.getName());
  }
}
