/*
 * Defines the nine field types as static instances of a shared Enum base and sorts them into the
 * integer, decimal and string groups that Field and FieldAttr check. The constructor is private,
 * so the predicates and FieldAttr.equals compare types with ==. getFieldType maps a type name back
 * to its constant.
 */
package com.dc.eai.data;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class FieldType extends com.dc.util.enums.Enum
{
    public static FieldType FIELD_STRING = new FieldType("string");
    public static FieldType FIELD_IMAGE = new FieldType("image");
    public static FieldType FIELD_BYTE = new FieldType("byte");
    public static FieldType FIELD_SHORT = new FieldType("short");
    public static FieldType FIELD_INT24 = new FieldType("int24");
    public static FieldType FIELD_INT = new FieldType("int");
    public static FieldType FIELD_LONG = new FieldType("long");
    public static FieldType FIELD_FLOAT = new FieldType("float");
    public static FieldType FIELD_DOUBLE = new FieldType("double");

    public static boolean integerType(FieldType type)
    {
        // FIELD_INT24 counts as an integer type; null or any type outside these five returns
        // false.
        if (type == FIELD_LONG ||
            type == FIELD_INT24 ||
            type == FIELD_INT ||
            type == FIELD_SHORT ||
            type == FIELD_BYTE)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public static boolean decimalType(FieldType type)
    {
        if (type == FIELD_DOUBLE ||
            type == FIELD_FLOAT)
        {
            return true;
        }
        else
        {
            return false;
        }

    }
    
    public static boolean stringType(FieldType type)
    {
        if (type == FIELD_STRING)
        {
            return true;
        }
        else
        {
            return false;
        }

    }
    
    /**
     * True for the seven numeric types; FIELD_STRING, FIELD_IMAGE and null give false.
     */
    public static boolean numberType(FieldType type)
    {
        if ( integerType(type) ||
             decimalType(type))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Looks the name up through the inherited Enum helpers keyed by FieldType.class, unlike
     * getFieldType, which compares the names itself.
     */
    public static FieldType getEnum(String type)
    {
        return (FieldType)getEnum(FieldType.class,type);
    }
    
    public static Map getEnumMap()
    {
        return getEnumMap(FieldType.class);
    }
    
    public static List getEnumList()
    {
        return getEnumList(FieldType.class);
    }
    
    public static Iterator iterator()
    {
        return iterator(FieldType.class);
    }
    
    private FieldType(String type)
    {
        super(type);
    }
    
    public static FieldType getFieldType(String type)
    {
    	// Matches the nine names exactly and case-sensitively: "int24" gives FIELD_INT24, while
    	// "Int" or any unknown name gives null. A null argument throws NullPointerException from
    	// equals.
    	if( type.equals("string") )
    		return FIELD_STRING;
    	else if( type.equals("image") )
    		return FIELD_IMAGE;
    	else if( type.equals("byte") )
    		return FIELD_BYTE;
    	else if( type.equals("short") )
    		return FIELD_SHORT;
    	else if( type.equals("int24") )
    		return FIELD_INT24;    	
    	else if( type.equals("int") )
    		return FIELD_INT;
    	else if( type.equals("long") )
    		return FIELD_LONG;
    	else if( type.equals("float") )
    		return FIELD_FLOAT;
    	else if( type.equals("double") )
    		return FIELD_DOUBLE;
    	else
    		return null;
    }   
      
}
