/*
 * Defines the three kind constants FieldType, StructType and ArrayType as a standalone type,
 * separate from the nested AtomData.AtomDataType. getEnum, getEnumMap, getEnumList and iterator
 * pass this class to the inherited com.dc.util.enums.Enum helpers, while getAtomDataType matches
 * the names directly.
 */
package com.dc.eai.data;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AtomDataType extends com.dc.util.enums.Enum
{
    public static final AtomDataType FIELD_TYPE = new AtomDataType("FieldType");
    public static final AtomDataType STRUCT_TYPE = new AtomDataType("StructType");
    public static final AtomDataType ARRAY_TYPE = new AtomDataType("ArrayType");
    
    private AtomDataType(String type)
    {
        super(type);
    }
    
    public static AtomDataType getEnum(String type)
    {
        return (AtomDataType)getEnum(AtomDataType.class, type);
    }

    public static Map getEnumMap()
    {
        return getEnumMap(AtomDataType.class);
    }

    public static List getEnumList()
    {
        return getEnumList(AtomDataType.class);
    }

    public static Iterator iterator()
    {
        return iterator(AtomDataType.class);
    }
    
    /**
     * Maps a type name to its constant.
     * @param type the type name
     * @return the matching constant, or null if the name is unknown
     */
    public static AtomDataType getAtomDataType(String type)
    {
		// Matching is case-sensitive, and a null name throws NullPointerException because equals
		// is called on it.
		if (type.equals("FieldType"))
		{
		    return FIELD_TYPE;
		}
		else if (type.equals("StructType"))
		{
		    return STRUCT_TYPE;
		}
		else if (type.equals("ArrayType"))
		{
		    return ARRAY_TYPE;
		}
		else
		{
		    return null;
		}
    }
}
