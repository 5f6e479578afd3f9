package com.seldabex.jturbo.rowset;

 /**
  * One positional parameter for CommandXMLWriter. A type of -99 tells the writer to infer the JDBC
  * type from the value's class.
  */
 public class Param
 {
   private int p_index;
   private int p_type;
   private Object p_value;

   public Param(int _index, int _type, Object _value)
   {
       p_index = _index;
       p_type = _type;
       p_value = _value;
   }

   public int getIndex()
   {
       return p_index;
   }

   public int getType()
   {
       return p_type;
   }

   public Object getValue()
   {
       return p_value;
   }

 }
