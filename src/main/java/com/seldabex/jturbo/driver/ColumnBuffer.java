package com.seldabex.jturbo.driver;

/**
 * One statement parameter: its value and how it is sent. mode is 0 for in, 1 for out and 2 for
 * in/out; output marks the return status slot of a "? = call", which is not sent with the call.
 */
public class ColumnBuffer implements Cloneable
{
  public Object value;
  public int mode;
  public int sqlType;
  public int scale;
  public int length;
  public boolean assigned;
  public String typeName;
  public String name;
  public boolean output;
  /* The value sent last and the output value that then replaced it; that one is not sent back. */
  public Object input;
  public Object returned;

  /* Forgets the value so the parameter must be set again. */
  public void reset()
  {
    value = null;
    input = null;
    assigned = false;
  }

  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new InternalError(e.toString());
    }
  }
}
