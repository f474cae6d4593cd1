/*
 * Keeps one value for a typed message field and exposes it through plain typed setters and
 * readers, and through SDO-style access by property index or path. Index 0 and the path "text()"
 * reach the value, while indexes 1 to 3 and the paths "scale", "type" and "length" report
 * read-only metadata from the FieldAttr. Setters check the declared type's group from FieldType
 * (integer, decimal, string, image) and throw the UnmatchTypeException built by unmatchFieldType.
 * Readers check the Java class of the stored value and throw the one built by unmatchRequestType.
 * Writes to any other index or path throw NOAllowedException.
 */
package com.dc.eai.data;

import commonj.sdo.Property;

   /**
    * Holds one typed value whose allowed Java kinds depend on the FieldAttr type. The typed
    * setters check that type before storing. set(...) by index 0 or the "text()" path stores any
    * object without a check.
    */
   public class Field extends AtomData
   {
      /**
       * Path that get, set and the typed accessors treat as the value itself, the same slot as
       * property index 0.
       */
      public static final String field_inner_text = "text()";
      public static final String field_inner_text_regex = field_inner_text;
      
      /**
       * Declared type, length and scale. The setters and both exception builders call
       * attr.getType(), so they need a non-null attr even though the constructor accepts null.
       */
      protected FieldAttr attr;
      /**
       * Null until a setter runs. Its Java class is whatever the last setter stored, so a
       * FIELD_LONG field may hold a Byte, and set(0, ...) can leave any object here.
       */
      protected Object value;
      
      public Field(FieldAttr attr)
      {
         this.attr = attr;
         type = FIELD_TYPE;
      }
      
      public FieldAttr getAttr()
      {
         return attr;
      }
      
      public FieldType getFieldType()
      {
      	// The null guard lets callers ask the type of a field built with a null attr without a
      	// NullPointerException; otherwise the declared type is returned as is.
      	if( attr == null )
      		return null;
      	if( attr.getType() == null )
      		return null;
      	return attr.getType();
      }

      public int intValue()
      {
         // Accepts any Number, not only Integer, so a stored Double 2.9 reads as 2. A null value
         // fails instanceof and throws.
         if(value instanceof Number)
         {
            return ((Number)value).intValue();
         }
         else
         {
            throw unmatchRequestType(FieldType.FIELD_INT);
         }
      }
      
      public long longValue()
      {
         if(value instanceof Number)
         {
            return ((Number)value).longValue();
         }
         else
         {
            throw unmatchRequestType(FieldType.FIELD_LONG);
         }
      }
      
      public float floatValue()
      {
         if(value instanceof Number)
         {
            return ((Number)value).floatValue();
         }
         else
         {
            throw unmatchRequestType(FieldType.FIELD_FLOAT);
         }
      }
      
      public double doubleValue()
      {
         if(value instanceof Number)
         {
            return ((Number)value).doubleValue();
         }
         else
         {
            throw unmatchRequestType(FieldType.FIELD_DOUBLE);
         }
      }
      
      public short shortValue()
      {
         if(value instanceof Number)
         {
            return ((Number)value).shortValue();
         }
         else
         {
            throw unmatchRequestType(FieldType.FIELD_SHORT);
         }
      }
      
      public byte byteValue()
      {
         // Narrowing follows Number.byteValue, so a stored Integer 300 reads as 44 (300 minus 256)
         // instead of failing.
         if(value instanceof Number)
         {
            return ((Number)value).byteValue();
         }
         else
         {
            throw unmatchRequestType(FieldType.FIELD_BYTE);
         }
      }
      
      public String strValue()
      {
      	// Unlike the numeric readers, a null value returns null here rather than throwing.
      	if( value == null )
      		return null;
         if(value instanceof String)
         {
            return (String)value;
         }
         else
         {
            throw unmatchRequestType(FieldType.FIELD_STRING);
         }
      }
      
      public byte[] imageValue()
      {
         // Returns the stored array itself, so changes the caller makes to it show up in this
         // field.
         if(value instanceof byte[])
         {
            return (byte[])value;
         }
         else
         {
            throw unmatchRequestType(FieldType.FIELD_IMAGE);
         }
      }
      
      public Object getValue()
      {
         return value;
      }
      
      /**
       * Returned instead of thrown, so each caller can write throw unmatchRequestType(...) to end
       * its branch. The scenes record the declared type as RealType and the asked-for type as
       * RequestType.
       */
      private RuntimeException unmatchRequestType(FieldType ftype)
      {
         UnmatchTypeException e = new UnmatchTypeException();
         e.addScene("RealType", attr.getType());
         e.addScene("RequestType", ftype);
         return e;
      }
      
      public void setValue(byte v)
      {      	
         // Any type in the integer group accepts a byte, so on a FIELD_LONG field this stores a
         // Byte, which longValue still reads through Number.
         if(FieldType.integerType(attr.getType()))
         {
            this.value=new Byte(v);
            return; 
         }
         throw unmatchFieldType(FieldType.FIELD_BYTE);
      }
      
     

	
	public void setValue(Byte v) {
		if(FieldType.integerType(attr.getType()))
        {
           // The boxed overloads store the reference as given, null included, after the same group
           // check.
           this.value=v;
           return; 
        }
        throw unmatchFieldType(FieldType.FIELD_BYTE);

	}


	
	public void setValue(short v) {
		 if(FieldType.integerType(attr.getType()))
	        {
	           this.value=new Short(v);
	           return; 
	        }
	        throw unmatchFieldType(FieldType.FIELD_SHORT);

	}


	
	public void setValue(Short v) {
		 if(FieldType.integerType(attr.getType()))
	        {
	           this.value=v;
	           return; 
	        }
	        throw unmatchFieldType(FieldType.FIELD_SHORT);

	}


	
	/**
	 * There is no range check against the declared type: setValue(70000) on a FIELD_SHORT field
	 * stores Integer 70000, and shortValue later narrows it to 4464.
	 */
	public void setValue(int  v) {
		 if(FieldType.integerType(attr.getType()))
	        {
	           this.value=new Integer(v);
	           return; 
	        }
	        throw unmatchFieldType(FieldType.FIELD_INT);

	}


	
	public void setValue(Integer  v) {
		 if(FieldType.integerType(attr.getType()))
	        {
	           this.value=v;
	           return; 
	        }
	        throw unmatchFieldType(FieldType.FIELD_INT);

	}


	
	public void setValue(long  v) {
		 if(FieldType.integerType(attr.getType()))
	        {
	           this.value=new Long(v);
	           return; 
	        }
	        throw unmatchFieldType(FieldType.FIELD_LONG);

	}


	
	public void setValue(Long  v) {
		 if(FieldType.integerType(attr.getType()))
	        {
	           this.value=v;
	           return; 
	        }
	        throw unmatchFieldType(FieldType.FIELD_LONG);

	}


	
	public void setValue(float v) {
		 // Only FIELD_FLOAT and FIELD_DOUBLE accept decimals, and a float stored on a FIELD_DOUBLE
		 // field stays a Float.
		 if(FieldType.decimalType(attr.getType()))
	        {
	           this.value=new Float(v);
	           return; 
	        }
	        throw unmatchFieldType(FieldType.FIELD_FLOAT);

	}


	
	public void setValue(Float v) {
		 if(FieldType.decimalType(attr.getType()))
	        {
	           this.value=v;
	           return; 
	        }
	        throw unmatchFieldType(FieldType.FIELD_FLOAT);

	}


	
	public void setValue(double v) {
		 if(FieldType.decimalType(attr.getType()))
	        {
	           this.value=new Double(v);
	           return; 
	        }
	        throw unmatchFieldType(FieldType.FIELD_DOUBLE);

	}


	
	public void setValue(Double v) {
		 if(FieldType.decimalType(attr.getType()))
	        {
	           this.value=v;
	           return; 
	        }
	        throw unmatchFieldType(FieldType.FIELD_DOUBLE);

	}


	
	public void setValue(String v) {
		 // Compared by identity, so only the FIELD_STRING constant passes. Null is turned into an
		 // empty string here, so strValue returns "" afterwards, whereas setString keeps null.
		 if(attr.getType() == FieldType.FIELD_STRING)
	        {
			    if( v == null )
	                value = "";
			    else
			    	value=v;
	            return; 
	        }
	        throw unmatchFieldType(FieldType.FIELD_STRING);

	}


	
	public void setValue(byte[] v) {
		// A null array is stored too, and imageValue then throws because null fails its instanceof
		// test.
		if(attr.getType() == FieldType.FIELD_IMAGE)
        {
           this.value=v;
           return; 
        }
        throw unmatchFieldType(FieldType.FIELD_IMAGE);

	}

      
      /**
       * Same shape as unmatchRequestType, but the scenes are labelled AttrType and SetType to mark
       * a failed write.
       */
      private RuntimeException unmatchFieldType(FieldType ftype)
      {
         UnmatchTypeException e = new UnmatchTypeException();
         e.addScene("AttrType", attr.getType());
         e.addScene("SetType", ftype);
         return e;
      }

      public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
      
      public Object get(int propertyIndex)
      {
    	  // The index map is 0 value, 1 scale, 2 type, 3 length. Scale and length come back boxed
    	  // as Integer, and any other index gives null instead of an exception.
    	  if( propertyIndex == 0 )
    		  return value;
    	  else if( propertyIndex == 1 )
    		  return attr.getScale();
    	  else if( propertyIndex == 2 )
    		  return attr.getType();
    	  else if( propertyIndex == 3 )
    		  return attr.getLength();
    	  else
    		  return null;
	}

	
	
	public Object get(String path) {
  	  // Mirrors get(int) with names; a null path throws NullPointerException from equals.
  	  if( path.equals(field_inner_text) )
		  return value;
	    else if( path.equals("scale") )
		  return attr.getScale();
	    else if( path.equals("type") )
		  return attr.getType();
	    else if( path.equals("length") )
		  return attr.getLength();
	    else
		  return null;
	}


	
	public void set(int propertyIndex, Object value) {
	    // No type check on this path: set(0, "abc") on a FIELD_INT field succeeds, and a later
	    // intValue throws UnmatchTypeException.
	    if( propertyIndex == 0 )
	    	this.value = value;
	    else
	        throw new NOAllowedException("others properties are readonly");

	}


	
	public void set(String path, Object value) {
		  if( path.equals(field_inner_text) )
		    	this.value = value;
		  else
	          throw new NOAllowedException("others properties are readonly");

	}
	
	/**
	 * Typed getters need index 0 (or "text()") and a matching declared type. Either failure throws
	 * NOAllowedException with the same read-only message. A stored value of the wrong Java class
	 * still fails inside byteValue with UnmatchTypeException.
	 */
	public byte getByte(int propertyIndex) 
	{
		if( propertyIndex == 0 )
		{
			if( FieldType.integerType(attr.getType())  )
				return this.byteValue();
			else
		        throw new NOAllowedException("others properties are readonly");
		}
		else
	        throw new NOAllowedException("others properties are readonly");

	}


	
	public byte getByte(String path) {
		if( path.equals(field_inner_text) )
		{
			if( FieldType.integerType(attr.getType())  )
				return this.byteValue();
			else
		        throw new NOAllowedException("others properties are readonly");
		}
		else
	        throw new NOAllowedException("others properties are readonly");

	}


	
	public byte[] getBytes(int propertyIndex) 
	{
		// Has no declared-type check; it relies on imageValue, which only tests that the value is
		// a byte[].
		if( propertyIndex == 0 )
			return this.imageValue();
		else
	        throw new NOAllowedException("others properties are readonly");

	}


	
	public byte[] getBytes(String path) {
		if( path.equals(field_inner_text) )
			return this.imageValue();
		else
	        throw new NOAllowedException("others properties are readonly");

	}


	
	public double getDouble(int propertyIndex) 
	{
		if( propertyIndex == 0 )
		{
			// Either decimal type qualifies, so a FIELD_FLOAT field holding a Float reads back
			// widened to double.
			if( FieldType.decimalType(attr.getType())  )
				return this.doubleValue();
			else
		        throw new NOAllowedException("others properties are readonly");
		}
		else
	        throw new NOAllowedException("others properties are readonly");

	}


	
	public double getDouble(String path) {
		if( path.equals(field_inner_text) )
		{
			if( FieldType.decimalType(attr.getType())  )
				return this.doubleValue();
			else
		        throw new NOAllowedException("others properties are readonly");
		}
		else
	        throw new NOAllowedException("others properties are readonly");

	}


	
	public float getFloat(int propertyIndex) 
	{
		if( propertyIndex == 0 )
		{
			if( FieldType.decimalType(attr.getType())  )
				return this.floatValue();
			else
		        throw new NOAllowedException("others properties are readonly");
		}
		else
	        throw new NOAllowedException("others properties are readonly");

	}


	
	public float getFloat(String path) {
		if( path.equals(field_inner_text) )
		{
			if( FieldType.decimalType(attr.getType())  )
				return this.floatValue();
			else
		        throw new NOAllowedException("others properties are readonly");
		}
		else
	        throw new NOAllowedException("others properties are readonly");

	}

	
	public int getInt(int propertyIndex) 
	{
		if( propertyIndex == 0 )
		{
			// A non-integer declared type ends in NOAllowedException; scale and length are read
			// through get(1) and get(3).
			if( FieldType.integerType(attr.getType())  )
				return this.intValue();
			else if( propertyIndex == 1 )
			    return this.attr.getScale();
			else if( propertyIndex == 2 )
		        throw new NOAllowedException("others properties are readonly");
			else if( propertyIndex == 3 )
				return this.attr.getLength();
			else
		        throw new NOAllowedException("others properties are readonly");
		}
		else
	        throw new NOAllowedException("others properties are readonly");

	}

	
	
	public int getInt(String path) {
		if( path.equals(field_inner_text) )
		{
			// Same outcome by path: only "text()" with an integer declared type returns a value.
			if( FieldType.integerType(attr.getType())  )
				return this.intValue();
			else if( path.equals("scale") )
			    return this.attr.getScale();
			else if( path.equals("type") )
		        throw new NOAllowedException("others properties are readonly");
			else if( path.equals("length") )
				return this.attr.getLength();	
			else
		        throw new NOAllowedException("others properties are readonly");
		}
		else
	        throw new NOAllowedException("others properties are readonly");

	}

	
	
	public long getLong(int propertyIndex) 
	{
		if( propertyIndex == 0 )
		{
			if( FieldType.integerType(attr.getType())  )
				return this.longValue();
			else
		        throw new NOAllowedException("others properties are readonly");
		}
		else
	        throw new NOAllowedException("others properties are readonly");

	}

	
	
	public long getLong(String path) {
		if( path.equals(field_inner_text) )
		{
			if( FieldType.integerType(attr.getType())  )
				return this.longValue();
			else
		        throw new NOAllowedException("others properties are readonly");
		}
		else
	        throw new NOAllowedException("others properties are readonly");

	}

	
	
	
	public short getShort(int propertyIndex) 
	{
		if( propertyIndex == 0 )
		{
			// shortValue narrows, so a stored Integer 40000 reads as -25536.
			if( FieldType.integerType(attr.getType())  )
				return this.shortValue();
			else
		        throw new NOAllowedException("others properties are readonly");
		}
		else
	        throw new NOAllowedException("others properties are readonly");

	}

	
	
	public short getShort(String path) {
		if( path.equals(field_inner_text) )
		{
			if( FieldType.integerType(attr.getType())  )
				return this.shortValue();
			else
		        throw new NOAllowedException("others properties are readonly");
		}
		else
	        throw new NOAllowedException("others properties are readonly");

	}


	
	public String getString(int propertyIndex) 
	{
		// Goes through get, so it works for every index: a stored Integer 5 gives "5", index 1
		// gives the scale as text, and an unknown index or unset value gives null.
		Object getvalue = this.get(propertyIndex);
		if( getvalue != null )
			return getvalue.toString();
		else
			return null;
	}


	
	public String getString(String path) {
		Object getvalue = this.get(path);
		if( getvalue != null )
			return getvalue.toString();
		else
			return null;
	}


	
	
	/**
	 * Setters by index or path follow the setValue rules: the target must be index 0 or "text()",
	 * and the declared type must match. A wrong type throws UnmatchTypeException, a wrong target
	 * NOAllowedException.
	 */
	public void setByte(int propertyIndex, byte value)
	{
		if( propertyIndex == 0 )
		{
			if( FieldType.integerType(attr.getType())  )
				this.value =  new Byte(value);
			else
		        throw unmatchFieldType(FieldType.FIELD_BYTE);
		}
		else
	        throw new NOAllowedException("others properties are readonly");

	}


	
	
	public void setByte(String path, byte value) {
		if( path.equals(field_inner_text) )
		{			
			if( FieldType.integerType(attr.getType())  )
				this.value =  new Byte(value);
			else
		        throw unmatchFieldType(FieldType.FIELD_BYTE);
		}
		else
	        throw new NOAllowedException("others properties are readonly");
	}


	
	
	public void setBytes(int propertyIndex, byte[] value) {
		// All three setBytes overloads throw for every argument; image content goes in through
		// setValue(byte[]) or set(0, ...).
		throw new UnsupportedOperationException("this method is not implemented");
	}


	
	public void setBytes(Property property, byte[] value) {
		throw new UnsupportedOperationException("this method is not implemented");
	}
	
	
	public void setBytes(String path, byte[] value) {
		throw new UnsupportedOperationException("this method is not implemented");
	}


	
	public void setDouble(int propertyIndex, double value)
	{
		// Rejects integer types. A FIELD_FLOAT field given 1.5 stores a Double, not a Float.
		if( propertyIndex == 0 )
		{
			if( FieldType.decimalType(attr.getType())  )
				this.value =  new Double(value);
			else
		        throw unmatchFieldType(FieldType.FIELD_DOUBLE);
		}
		else
	        throw new NOAllowedException("others properties are readonly");

	}



	
	public void setDouble(String path, double value) {
		if( path.equals(field_inner_text) )
		{			
			if( FieldType.decimalType(attr.getType())  )
				this.value =  new Double(value);
			else
		        throw unmatchFieldType(FieldType.FIELD_DOUBLE);
		}
		else
	        throw new NOAllowedException("others properties are readonly");

	}


	
	
	public void setFloat(int propertyIndex, float value)
	{
		if( propertyIndex == 0 )
		{
			if( FieldType.decimalType(attr.getType())  )
				this.value =  new Float(value);
			else
		        throw unmatchFieldType(FieldType.FIELD_FLOAT);
		}
		else
	        throw new NOAllowedException("others properties are readonly");
	}


	
	
	public void setFloat(String path, float value) {
		if( path.equals(field_inner_text) )
		{			
			if( FieldType.decimalType(attr.getType())  )
				this.value =  new Float(value);
			else
		        throw unmatchFieldType(FieldType.FIELD_FLOAT);
		}
		else
	        throw new NOAllowedException("others properties are readonly");
	}


	
	
	public void setInt(int propertyIndex, int value)
	{
		if( propertyIndex == 0 )
		{
			// Any integer-group type takes the int unchanged: setInt(0, 1000) on a FIELD_BYTE
			// field stores Integer 1000, and byteValue later narrows it to -24.
			if( FieldType.integerType(attr.getType())  )
				this.value =  new Integer(value);
			else
		        throw unmatchFieldType(FieldType.FIELD_INT);
		}
		else
	        throw new NOAllowedException("others properties are readonly");

	}

	
	
	public void setInt(String path, int value) {
		if( path.equals(field_inner_text) )
		{			
			if( FieldType.integerType(attr.getType())  )
				this.value =  new Integer(value);
			else
		        throw unmatchFieldType(FieldType.FIELD_INT);
		}
		else
	        throw new NOAllowedException("others properties are readonly");

	}

	
	
	public void setLong(int propertyIndex, long value) 
	{
		if( propertyIndex == 0 )
		{
			if( FieldType.integerType(attr.getType())  )
				this.value =  new Long(value);
			else
		        throw unmatchFieldType(FieldType.FIELD_LONG);
		}
		else
	        throw new NOAllowedException("others properties are readonly");

	}


	
	
	public void setLong(String path, long value) {
		if( path.equals(field_inner_text) )
		{			
			if( FieldType.integerType(attr.getType())  )
				this.value =  new Long(value);
			else
		        throw unmatchFieldType(FieldType.FIELD_LONG);
		}
		else
	        throw new NOAllowedException("others properties are readonly");
	}


	
	
	public void setShort(int propertyIndex, short value) 
	{
		if( propertyIndex == 0 )
		{
			// Stores a Short even on a FIELD_INT field; intValue widens it back.
			if( FieldType.integerType(attr.getType())  )
				this.value =  new Short(value);
			else
		        throw unmatchFieldType(FieldType.FIELD_SHORT);
		}
		else
	        throw new NOAllowedException("others properties are readonly");

	}

	
	
	public void setShort(String path, short value) {
		if( path.equals(field_inner_text) )
		{			
			if( FieldType.integerType(attr.getType())  )
				this.value =  new Short(value);
			else
		        throw unmatchFieldType(FieldType.FIELD_SHORT);
		}
		else
	        throw new NOAllowedException("others properties are readonly");

	}

	
	
	public void setString(int propertyIndex, String value)
	{
		if( propertyIndex == 0 )
		{
			// Stores null as given, unlike setValue(String), which turns null into an empty
			// string.
			if( FieldType.stringType(attr.getType())  )
				this.value =  value;
			else
		        throw unmatchFieldType(FieldType.FIELD_STRING);
		}
		else
	        throw new NOAllowedException("others properties are readonly");

	}

	
	
	public void setString(String path, String value) {
		if( path.equals(field_inner_text) )
		{			
			if( FieldType.stringType(attr.getType())  )
				this.value =  value;
			else
		        throw unmatchFieldType(FieldType.FIELD_STRING);
		}
		else
	        throw new NOAllowedException("others properties are readonly");
	}
	
	
   }
