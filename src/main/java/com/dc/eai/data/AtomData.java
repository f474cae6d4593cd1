/*
 * Defines the common base for data nodes of three kinds (field, array and composite), recorded in
 * the protected type field and tested by reference identity in isField, isArray and isStruct. Each
 * node can also carry a lazily created map of string attributes. toString(int, boolean) walks the
 * tree recursively: it downcasts by kind to Field, Array or CompositeData, indents four spaces per
 * level, and masks field values whose member name PasswordController flags. The
 * commonj.sdo.DataObject interface is declared, but each of its methods in this class throws
 * UnsupportedOperationException unless a subclass overrides it.
 */
package com.dc.eai.data;

import com.dc.util.StringUtils;
import com.renribex.bobesb.security.PasswordController;

import commonj.sdo.ChangeSummary;
import commonj.sdo.DataGraph;
import commonj.sdo.DataObject;
import commonj.sdo.Property;
import commonj.sdo.Sequence;
import commonj.sdo.Type;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Base class of field, array and composite data. */
public abstract class AtomData implements Serializable, DataObject
{
    /**
     * Kind marker nested inside AtomData. Within this class the simple name AtomDataType means
     * this nested type, not the top-level com.dc.eai.data.AtomDataType, so the type field holds
     * only instances of this class. The private constructor confines creation to code inside
     * AtomData, which creates exactly the three constants below.
     */
    static class AtomDataType extends com.dc.util.enums.Enum
    {
        private AtomDataType(String type) {
            super(type);
        }
    }
    
    /**
     * isField, isStruct and isArray compare with ==, so a subclass must assign one of these exact
     * instances to type for the kind tests and toString to recognise the node.
     */
    public static final AtomDataType FIELD_TYPE = new AtomDataType("FieldType");
    public static final AtomDataType STRUCT_TYPE = new AtomDataType("StructType");
    public static final AtomDataType ARRAY_TYPE = new AtomDataType("ArrayType");

    /**
     * No constructor here assigns it, so it stays null until a subclass sets it. While it is null
     * every kind test is false and toString returns an empty string.
     */
    protected AtomDataType type;
    /**
     * Created on the first setAttribute call and never cleared. While it is null, getAttribute and
     * attributeIterator both return null.
     */
    private Map attributes;

    public AtomData() {
    }

    /**
     * Returns the kind marker, not the SDO Type; getType further down throws.
     */
    public AtomDataType getCDType() {
        return this.type;
    }

    public boolean isField() {
        return this.type == FIELD_TYPE;
    }

    public boolean isStruct() {
        return this.type == STRUCT_TYPE;
    }

    public boolean isArray() {
        return this.type == ARRAY_TYPE;
    }

    /**
     * The map is created before the name is checked, so a call with a null or empty name still
     * leaves an empty map behind, after which attributeIterator returns an empty iterator instead
     * of null. A repeated name overwrites the earlier value, and a null value is stored because
     * HashMap accepts it.
     */
    public void setAttribute(String name, String value) {
        if(null == attributes)
            attributes = new HashMap();
            
        if(null == name || name.equals(""))
            return;
            
        attributes.put(name, value);
    }

    /**
     * The name is checked only once the map exists. Before any setAttribute call every name, even
     * null, yields null; afterwards a null or empty name throws IllegalArgumentException. An
     * absent name and a stored null value both return null.
     */
    public String getAttribute(String name) {
        if(null == attributes)
            return null;
            
        if(null == name || name.equals(""))
            throw new IllegalArgumentException("bad-attribute-name");
        
        return (String)attributes.get(name);
    }

    /**
     * Iterates the live key set, so a setAttribute call that adds a key during iteration makes
     * HashMap's fail-fast iterator throw ConcurrentModificationException. It returns null rather
     * than an empty iterator when no attribute was ever set, so callers must test for null before
     * calling hasNext.
     */
    public Iterator attributeIterator() {
        if(null == attributes)
            return null;
            
        return attributes.keySet().iterator();
    }

    /**
     * Displays the internals of this data instance.
     *
     * @return a String denoting this data instance
     */
    public String toString() {
        // Starts at depth 0 with masking off, so a top-level Field always prints its real value;
        // masking only reaches fields that are members of a composite.
        StringBuffer sb = new StringBuffer();
        sb.append(toString(0, false));
        return sb.toString();
    }

    /**
     * tabs is the nesting depth, turned into four spaces per level. The header line is not
     * indented because the caller has already written the label before it, and only child lines
     * and closing braces get the prefix. Example at tabs 0 for a composite holding field "a": the
     * output is the line CompositeData {, then four spaces, "a", a tab, a colon and the child's
     * Field line rendered at tabs 1, then a closing brace line.
     */
    public String toString(int tabs, boolean isPassword){
        StringBuffer sb = new StringBuffer();
        for(int i=0;i<tabs;i++)
            sb.append("    ");
        String prefix = sb.toString();
    
        // The prefix buffer is kept as a string and a fresh buffer collects the output.
        sb = new StringBuffer();

        if (isField())
        {
            // This cast assumes every node typed FIELD_TYPE is a Field, and otherwise throws
            // ClassCastException; the Array and CompositeData casts below rely on the same
            // pairing.
            Field fld = (Field)this;

            // Image fields print their bytes through StringUtils.bytesToString and do not consult
            // isPassword. Length and scale come from the field's attribute object in both
            // branches.
            if (fld.getAttr().getType() == FieldType.FIELD_IMAGE)
            {
                sb.append("Field {  " +
                        "type=" + fld.getFieldType() +
                        "  length=" + fld.getAttr().getLength()+
						"  scale=" + fld.getAttr().getScale()+
                        "  value= {" + StringUtils.bytesToString(fld.imageValue())
                        + "} }\n");
                sb.append(this.attrsToString(tabs));
            }
            else
            {
                // Masked output keeps type, length and scale and replaces only the value text with
                // six asterisks.
                if(isPassword)
	                sb.append("Field {  " +
	                        "type=" + fld.getFieldType() +
	                        "  length=" + fld.getAttr().getLength()+
							"  scale=" + fld.getAttr().getScale()+
	                        "  value= {******} }\n");
	            else
	                sb.append("Field {  " +
	                        "type=" + fld.getFieldType() +
	                        "  length=" + fld.getAttr().getLength()+
							"  scale=" + fld.getAttr().getScale()+
	                        "  value= {" + fld.getValue() + "} }\n");
                sb.append(this.attrsToString(tabs));
            }
        }
        else if (isArray())
        {
            Array array = (Array)this;
            
            // The header carries the element count. Example: a two-element array at tabs 0 prints
            // Array [2] {, then a line of four spaces, 0, a tab, a colon and element 0, then the
            // same for element 1, then a closing brace at the array's own indent.
            sb.append("Array [" + array.size() + "] {\n");
            for (int i=0; i < array.size(); i++) 
            {
                
                AtomData data = array.getObject(i);
                // Each element is rendered one level deeper with isPassword forced to false, so
                // array elements are never masked, whatever member name holds the array.
                sb.append(prefix + "    " + i + "\t: " + data.toString(tabs+1, false));
            }
            
            // Attribute text is placed before the closing brace so it falls inside this node's
            // block.
            sb.append(this.attrsToString(tabs));
            sb.append(prefix + "}\n");
        }
        else if ( isStruct() )
        {
            CompositeData struct = (CompositeData)this;
            
            // Members are printed in the order CompositeData's iterator yields their names, each
            // name quoted and followed by a tab and colon.
            sb.append("CompositeData {\n");
            Iterator it = struct.iterator();
            while (it.hasNext())
            {
                String name = (String)it.next();
                // Only the member's own name decides masking. The isPassword argument this
                // composite received is not used in this branch, so members of a composite stored
                // under a flagged name are shown unless their own names are flagged.
                AtomData data = struct.getObject(name);
                sb.append(prefix + "    " + "\"" + name + "\"" + "\t: ");
                // password fields are masked in the output
                sb.append(data.toString(tabs+1, PasswordController.isPassword(name)));
            }
            sb.append(this.attrsToString(tabs));
            sb.append(prefix + "}\n");
        }

        // If type is none of the three constants, no branch runs and the result is empty.
        return sb.toString();
    }

    // attributes are read but not included in the output
    private String attrsToString(int tabs)
    {
        // A null iterator means the attribute map was never created.
        if (attributeIterator() == null) return "";

        StringBuffer sb = new StringBuffer();
        for (int i=0; i<tabs; i++) sb.append("    ");
        String prefix = sb.toString();

        sb = new StringBuffer();
        // Each attributeIterator call returns a new iterator over the same key set, so the loop's
        // iterator starts from the first key even though hasNext was already called on another
        // iterator here.
        if (attributeIterator().hasNext())
        {
            Iterator it = attributeIterator();
            while (it.hasNext())
            {
                String name = (String)it.next();
                // getAttribute cannot throw here, because keys only enter the map through
                // setAttribute, which rejects null and empty names.
                String value = getAttribute(name);
            }
        }

        return sb.toString();

    }
    
    //==============begin:implements commonj.sdo.DataObject===========================
      public DataObject createDataObject(int propertyIndex,String namespaceURI, String typeName){
        // Every commonj.sdo.DataObject method in this block throws UnsupportedOperationException,
        // so generic SDO code given an AtomData fails at its first such call unless a subclass
        // overrides that method.
        throw new UnsupportedOperationException("this method is not implemented");
      }
    
      public  DataObject createDataObject(int propertyIndex){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  DataObject createDataObject(Property propertyName,Type type){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  DataObject createDataObject(Property propertyName){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public DataObject createDataObject(String propertyName, String namespaceURI, String typeName){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  DataObject createDataObject(String propertyName){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      /**
       * No containment is modelled at this level: delete, detach, getContainer,
       * getContainmentProperty, getRootObject and getDataGraph all throw.
       */
      public  void delete(){
        throw new UnsupportedOperationException("this method is not implemented");
      }

      public  void detach(){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      /**
       * Reading by Property, index or path is unavailable, and the typed getters below follow the
       * same rule for all three addressing forms.
       */
      public  Object get(Property property){
        throw new UnsupportedOperationException("this method is not implemented");
      }
    
      //  get value
      public  BigDecimal getBigDecimal(int propertyIndex){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  BigDecimal getBigDecimal(Property property){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  BigDecimal getBigDecimal(String path){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  BigInteger getBigInteger(int propertyIndex){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  BigInteger getBigInteger(Property property){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  BigInteger getBigInteger(String path){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  boolean getBoolean(int propertyIndex){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  boolean getBoolean(Property property){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  boolean getBoolean(String path){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  byte getByte(int propertyIndex){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  byte getByte(Property property){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  byte getByte(String path){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  byte[] getBytes(int propertyIndex){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  byte[] getBytes(Property property){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  byte[] getBytes(String path){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      /**
       * No change tracking exists, so the change summary cannot be obtained.
       */
      public  ChangeSummary getChangeSummary(){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  char getChar(int propertyIndex){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  char getChar(Property property){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  char getChar(String path){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  DataObject getContainer(){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  Property getContainmentProperty(){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public DataGraph getDataGraph(){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  DataObject getDataObject(int propertyIndex){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  DataObject getDataObject(Property property){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  DataObject getDataObject(String path){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  Date getDate(int propertyIndex){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  Date getDate(Property property){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  Date getDate(String path){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  double getDouble(int propertyIndex){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  double getDouble(Property property){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  double getDouble(String path){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  float getFloat(int propertyIndex){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  float getFloat(Property property){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  float getFloat(String path){
        throw new UnsupportedOperationException("this method is not implemented");
      }
        
      /**
       * Property metadata is not exposed: getInstanceProperties, getInstanceProperty and
       * getProperty all throw.
       */
      public List getInstanceProperties(){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public Property getInstanceProperty(String propertyName){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  int getInt(int propertyIndex){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  int getInt(Property property){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  int getInt(String path){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  List getList(int propertyIndex){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  List getList(Property property){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  List getList(String path){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  long getLong(int propertyIndex){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  long getLong(Property property){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  long getLong(String path){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  Property getProperty(String propertyName){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  DataObject getRootObject(){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  Sequence getSequence(){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  Sequence getSequence(int propertyIndex){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  Sequence getSequence(Property property){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  Sequence getSequence(String path){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  short getShort(int propertyIndex){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  short getShort(Property property){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  short getShort(String path){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  String getString(int propertyIndex){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  String getString(Property property){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  String getString(String path){
        throw new UnsupportedOperationException("this method is not implemented");
      }
        
      /**
       * This is the SDO type accessor and throws; the node's kind is read through getCDType.
       */
      public  Type getType(){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      
      /**
       * isSet cannot be used to test whether a member is present, for any of the three argument
       * forms.
       */
      public  boolean isSet(int propertyIndex){
        throw new UnsupportedOperationException("this method is not implemented");
      }
            
      public  boolean isSet(Property property){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  boolean isSet(String path){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      //  set value
      public  void set(Property property, Object value){
        // Writes through the SDO interface are rejected as well: set and every typed setter below
        // throw before touching any state, so no partial update can occur.
        throw new UnsupportedOperationException("this method is not implemented");
      }
    
      public  void setBigDecimal(int propertyIndex, BigDecimal value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
    
      public  void setBigDecimal(Property property, BigDecimal value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  void setBigDecimal(String path, BigDecimal value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  void setBigInteger(int propertyIndex, BigInteger value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  void setBigInteger(Property property, BigInteger value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  void setBigInteger(String path, BigInteger value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  void setBoolean(int propertyIndex, boolean value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  void setBoolean(Property property, boolean value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
    
      public  void setBoolean(String path,boolean value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  void setByte(int propertyIndex,byte value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  void setByte(Property property,byte value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  void setByte(String path,byte value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  void setBytes(int propertyIndex,byte[] value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  void setBytes(Property property,byte[] value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
    
      public  void setBytes(String path,byte[] value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
    
      public  void setChar(int propertyIndex,char value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  void setChar(Property property,char value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
    
      public  void setChar(String path,char value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      /**
       * Children cannot be attached through the DataObject interface either.
       */
      public  void setDataObject(int propertyIndex,DataObject value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  void setDataObject(Property property, DataObject value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  void setDataObject(String path, DataObject value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
    
      public  void setDate(int propertyIndex,Date value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
    
      public  void setDate(Property property,Date value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
    
      public  void setDate(String path,Date value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
    
      public  void setDouble(int propertyIndex,double value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  void setDouble(Property property,double value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
    
      public  void setDouble(String path,double value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
    
      public  void setFloat(int propertyIndex,float value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  void setFloat(Property property,float value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
    
      public  void setFloat(String path,float value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
    
      public  void setInt(int propertyIndex,int value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  void setInt(Property property,int value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  void setInt(String path,int value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  void setList(int propertyIndex,List value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  void setList(Property property,List value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
    
      public  void setList(String path,List value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
    
      public  void setLong(int propertyIndex,long value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  void setLong(Property property,long value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  void setLong(String path,long value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  void setShort(int propertyIndex,short value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  void setShort(Property property,short value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  void setShort(String path,short value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
    
      public  void setString(int propertyIndex,String value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  void setString(Property property,String value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      
      public  void setString(String path,String value){
        throw new UnsupportedOperationException("this method is not implemented");
      }
    
      /**
       * unset throws for the index, Property and path forms alike.
       */
      public  void unset(int propertyIndex){
        throw new UnsupportedOperationException("this method is not implemented");
      }
    
      public  void unset(Property property){
        throw new UnsupportedOperationException("this method is not implemented");
      }
    
      public  void unset(String path){
        throw new UnsupportedOperationException("this method is not implemented");
      }
      //======end:implements commonj.sdo.DataObject===========================
}
