/*
 * Holds one result row as a map from column name to value. Names are lowercased on every put and
 * get unless case-sensitive mode is chosen at construction. Typed setters box primitives, and
 * typed getters either convert between the boxed numeric types or parse the stored text. Every
 * lookup or conversion failure becomes a DBException built by getDBException, carrying the column
 * and the row's text. setColumnMap replaces the whole content with text values, and columnList is
 * an ordered name list kept separately from the map.
 */
package com.renribex.framework.utils.compositedatatools;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 该类中包含一些对于内部一列的增删改查
 * 该类主要的目的是为了在字段取值是统一异常处理的方法
 */
public class DBRecord {

    /**
     * Values are boxed Integer, Long, Double or Boolean, byte[], String or null, and only String
     * after setColumnMap; keys follow the case rule applied in addColumn and getColumnValue.
     */
    private Map map;
    private boolean case_sensitive;// 是否区分列的大小写,为true区分,为false不区分
    /**
     * Nothing in this class fills it or checks it against the map's keys, and the copy constructor
     * leaves it null.
     */
    private List columnList;// 保存查询字段有序存储
    // 将所有的类型转换日期存放在DBRecord.TIMESTAMP_FORMAT中,在要设置日期类型时候使用,即：
    // setString(String columnName, DBRecord.TIMESTAMP_FORMAT.format(new
    // Date())
    public static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd");
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat(
            "HH:mm:ss");

    /**
     * 该方法为缺省的构造函数
     *
     */
    public DBRecord() {
        map = new HashMap();
        // Case-insensitive by default: setString("UserName", v) and getString("USERNAME") reach
        // the same entry.
        case_sensitive = false;
    }
    public void setColumnList(List columnList) {
        this.columnList=columnList;
    }

    public void setColumnMap(Map map) {
        // Keys are lowercased unless case_sensitive is true. Every value becomes
        // its toString text, and null is stored as "". After this call getBoolean and getBytes
        // throw for every column, and the numeric getters must parse text.
        this.map = mapKeytoLowerCase(map);
    }

    public List getColumnList() {
        return columnList;
    }

    /**
     * 带参数的标识构造函数 false不区分记录列的大小写 true区分记录列的大小写
     * @param case_sensitive boolean
     */
    public DBRecord(boolean case_sensitive) {
        map = new HashMap();
        this.case_sensitive = case_sensitive;
    }

    protected DBRecord(DBRecord dbRecord) {
        // Shallow copy: a new HashMap holding the same value objects, so a byte[] value is shared
        // with the source record.
        map = new HashMap(dbRecord.map);
        case_sensitive = dbRecord.case_sensitive;
    }

    /**
     * 该方法用于增加一列
     * @param columnName String
     * @param columnValue Object 目前的做法是所有的columnName都是String型，其他的都是用Object型
     */
    private void addColumn(String columnName, Object columnValue) {
        // This lowering must match the one in getColumnValue, or a value stored as "Name" could
        // not be found as "name"; putting an existing name replaces its value.
        if (!case_sensitive) {
            columnName = columnName.toLowerCase();
        }
        map.put(columnName, columnValue);
    }

    /**
     * 该方法用于如果字段找不到就抛出一个异常
     *
     * @param columnName String
     * @throws DBException
     * @return Object
     */
    private Object getColumnValue(String columnName) {
        if (!case_sensitive) {
            columnName = columnName.toLowerCase();
        }
        // containsKey is used rather than a null test, so a column stored as null counts as
        // present and yields null instead of throwing.
        if (!map.containsKey(columnName)) {
            throw getDBException(columnName,"column_not_exist_in_dbrecord");
        }

        return map.get(columnName);
    }

    // =======================public
    // method===================================
    /**
     * 该方法用于设置Record的字符串值
     *
     * @param columnName String
     * @param x String
     */
    public void setString(String columnName, String x) {
        addColumn(columnName, x);
    }

    /**
     * 该方法用于设置Record的整数值
     *
     * @param columnName String
     * @param x int
     */
    public void setInt(String columnName, int x) {
        addColumn(columnName, new Integer(x));
    }

    /**
     * 该方法用于设置Record的长整型
     *
     * @param columnName String
     * @param x long
     */
    public void setLong(String columnName, long x) {
        addColumn(columnName, new Long(x));
    }

    /**
     * 该方法用于设置Record的双精度浮点值
     *
     * @param columnName String
     * @param x double
     */
    public void setDouble(String columnName, double x) {
        addColumn(columnName, new Double(x));
    }

    /**
     * 该方法用于设置Record的二进制值
     *
     * @param columnName String
     * @param x byte[]
     */
    public void setBytes(String columnName, byte[] x) {
        addColumn(columnName, x);
    }

    /**
     * 该方法用于设置Record的布尔值
     *
     * @param columnName String
     * @param x boolean
     */
    public void setBoolean(String columnName, boolean x) {
        addColumn(columnName, Boolean.valueOf(x));
    }

    /**
     * 该方法用于得到Record的字符串值
     *
     * @param columnName String
     * @return String
     */
    public String getString(String columnName)
     {
        // Returns the stored object's toString: Integer 7 gives "7", Boolean true gives "true",
        // and a byte[] gives the array's identity text, not its contents.
        if (null!=getColumnValue(columnName)){
            return getColumnValue(columnName).toString();
        }else
            return null;
    }

    /**
     * 该方法用于得到Record的整数形值
     *
     * @param columnName String
     * @throws DBException
     * @return int
     */
    public int getInt(String columnName) throws DBException {
        // Boxed numbers narrow directly: Double 3.9 becomes 3, and Long 4294967297L keeps its low
        // 32 bits and becomes 1.
        Object columnValue = getColumnValue(columnName);
        if (columnValue instanceof Integer) {
            return ( (Integer) columnValue).intValue();
        }
        if (columnValue instanceof Long) {
            return ( (Long) columnValue).intValue();
        }
        if (columnValue instanceof Double) {
            return ( (Double) columnValue).intValue();
        }
        if (columnValue instanceof byte[]) {
            throw getDBException(columnName,"getint_not_allowed_bytes");
        }
        // Text path: "42" gives 42; "4.2", or the "true" of a stored Boolean, fails parseInt and
        // maps to getint_number_format_exception; "" (a null after setColumnMap) fails the same
        // way; a real null raises getint_not_allowed_null.
        try {
            String val = getString(columnName);
            if(null==val)
                throw getDBException(columnName,"getint_not_allowed_null");
            return Integer.parseInt(val);
        }
        catch (NumberFormatException e) {
            throw getDBException(columnName,"getint_number_format_exception");
        }
    }

    /**
     * 该方法用于得到Record的长整形值
     *
     * @param columnName String
     * @throws DBException
     * @return long
     */
    public long getLong(String columnName) throws DBException {
        Object columnValue = getColumnValue(columnName);
        if (columnValue instanceof Long) {
            return ( (Long) columnValue).longValue();
        }
        if (columnValue instanceof Integer) {
            return ( (Integer) columnValue).longValue();
        }
        if (columnValue instanceof Double) {
            return ( (Double) columnValue).longValue();
        }
        if (columnValue instanceof byte[]) {
            throw getDBException(columnName,"getlong_not_allowed_bytes");
        }
        try {
            String val = getString(columnName);
            if(null==val)
                throw getDBException(columnName,"getlong_not_allowed_null");
            return Long.parseLong(val);
        }
        catch (NumberFormatException e) {
            throw getDBException(columnName,"getlong_number_format_exception");
        }
    }

    /**
     * 该方法用于得到Record的双精度浮点值
     *
     * @param columnName String
     * @throws DBException
     * @return double
     */
    public double getDouble(String columnName) throws DBException {
        Object columnValue = getColumnValue(columnName);
        if (columnValue instanceof Double) {
            return ( (Double) columnValue).doubleValue();
        }
        if (columnValue instanceof Integer) {
            return ( (Integer) columnValue).doubleValue();
        }
        if (columnValue instanceof Long) {
            return ( (Long) columnValue).doubleValue();
        }
        if (columnValue instanceof byte[]) {
            throw getDBException(columnName,"getdouble_not_allowed_bytes");
        }
        // parseDouble accepts text that parseInt and parseLong reject, e.g. "1e3" gives 1000.0.
        try {
            String val = getString(columnName);
            if(null==val)
                throw getDBException(columnName,"getdouble_not_allowed_null");
            return Double.parseDouble(val);
        }
        catch (NumberFormatException e) {
            throw getDBException(columnName,"getdouble_number_format_exception");
        }
    }

    /**
     * 该方法用于得到Record的二进制的值
     *
     * @param columnName String
     * @throws DBException
     * @return byte[]
     */
    public byte[] getBytes(String columnName) throws DBException {
        // The stored array itself is returned, so writing into it changes the record.
        Object columnValue = getColumnValue(columnName);
        if (columnValue instanceof byte[])
            return (byte[]) columnValue;
        throw getDBException(columnName,"getbytes_not_allowed_type");
    }

    /**
     * 该方法用于得到Record的布尔值
     *
     * @param columnName String
     * @throws DBException
     * @return boolean
     */
    public boolean getBoolean(String columnName) throws DBException {
        // Only a Boolean from setBoolean(String, boolean) passes; the text "true" left by
        // setColumnMap, or a null from setBoolean(String, String), throws.
        Object columnValue = getColumnValue(columnName);
        if (columnValue instanceof Boolean) {
            return ( (Boolean) columnValue).booleanValue();
        }
        throw getDBException(columnName,"getboolean_not_allowed_type");
    }

    /**
     * 该方法用于得到Record的所有列名
     *
     * @return Iterator
     */
    public Iterator columns() {
        // Both are views of the live map: removing through them drops the column, and names appear
        // lowercased when case_sensitive is false.
        return map.keySet().iterator();
    }

    public Set columnSet() {
        return map.keySet();
    }

    /**
     * The internal map itself, so puts through it bypass key lowering.
     */
    public Map columnMap() {
        return map;
    }

    /**
     * Builds a fresh map and leaves the caller's untouched. Keys differing only in case collapse:
     * "ID" and "id" both become "id", and the one iterated last wins.
     */
    private Map mapKeytoLowerCase(Map dbmap) {
        Map temp = new HashMap();
        Iterator iterator = dbmap.entrySet().iterator();
        for (int k = 0; k < dbmap.size(); k++) {
            Map.Entry entry = (Map.Entry) iterator.next();
            // Null becomes "", so getString returns "" rather than null, and the numeric getters
            // report a format error instead of a null error.
            String value =  "";
            if(entry.getValue() != null)
            	value =entry.getValue().toString();
            temp.put(case_sensitive ? entry.getKey().toString() : entry.getKey().toString().toLowerCase(), value);
        }
        return temp;
    }

    @Override
    public String toString() {
        return map.toString();
    }
    /**
     * Each error records the column name as the caller passed it and the whole map text as scene
     * entries.
     */
    private DBException getDBException(String columnName,String errCode){
        DBException ex=new DBException(errCode);
        ex.addScene("columnName",columnName);
        ex.addScene("DBRecord",toString());
        return ex;
    }
    /**
     * These String overloads accept only null: any other text, even "5", throws, and null is
     * stored as the column's value. setLong, setDouble and setBoolean below follow the same rule
     * with their own codes.
     */
    public void setInt(String columnName, String x) {
        if (x!=null)
            throw getDBException(columnName,"setint_number_format_exception");
        addColumn(columnName, null);
    }

    public void setLong(String columnName, String x) {
        if (x!=null)
            throw getDBException(columnName,"setlong_number_format_exception");
        addColumn(columnName, null);
    }

    public void setDouble(String columnName, String x) {
        if (x!=null)
            throw getDBException(columnName,"setdouble_number_format_exception");
        addColumn(columnName, null);
    }

    public void setBoolean(String columnName, String x) {
        if (x!=null)
            throw getDBException(columnName,"setboolean_number_format_exception");
        addColumn(columnName, null);
    }

}
