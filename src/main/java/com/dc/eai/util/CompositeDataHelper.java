/*
 * Copies and compares trees of Field, Array and CompositeData. The deepCopy overloads recurse
 * together: a struct or array copy builds a new container for each child and calls the matching
 * overload, ending in Field copies that rebuild each value according to the destination's type.
 * The equality methods recurse the same way, with atomEquals dispatching by kind to fieldEquals,
 * arrayEquals or structEquals, which call back into atomEquals for their children.
 */
package com.dc.eai.util;

import com.dc.eai.data.Array;
import com.dc.eai.data.AtomData;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldType;

import commonj.sdo.DataObject;

import java.util.Iterator;

/**
 * Helper for composite data.
 * @see com.dc.eai.data.CompositeData
 */
public class CompositeDataHelper {
	
	/**
	 * 浅拷贝.
	 * @param source
	 * @param dest
	 */
	public static void shadowCopy(CompositeData source,CompositeData dest){
		// Delegates to addBase with source; unlike deepCopy, no child atom is created here.
		dest.addBase(source);
	}
	
	/**
	 * 深拷贝.
	 * @param source
	 * @param dest
	 */
	public static void deepCopy(CompositeData source,CompositeData dest){
		// Each named member gets a fresh copy added to dest under the same name, and members that
		// are none of field, array or struct are skipped.
		Iterator it=source.iterator();
		while(it.hasNext()){
			String name=(String)it.next();
			AtomData atom=source.getObject(name);
			if(atom.isField()){
				// The new field is built from the source field's attribute, and the Field overload
				// then fills its value.
				Field fld=new Field(((Field)atom).getAttr());
				deepCopy((Field)atom,fld);
				dest.addField(name,fld);
			}else if(atom.isArray()){
				Array data=new Array();
				deepCopy((Array)atom,data);
				dest.addArray(name,data);
			}else if(atom.isStruct()){
				CompositeData data=new CompositeData();
				deepCopy((CompositeData)atom,data);
				dest.addStruct(name,data);
			}
		}
	}
	
	/**
	 * 深拷贝.
	 * <b>目标数组大小单元和源同构</b>
	 * @param source
	 * @param dest
	 */
	public static void deepCopy(Array source,Array dest){
		// No add call is made for null slots, so dest receives one add per non-null element, in
		// index order.
		for(int i=0;i<source.size();i++){
			AtomData atom=source.getObject(i);
			if(atom==null) continue;
			if(atom.isField()){
				Field fld=new Field(((Field)atom).getAttr());
				deepCopy((Field)atom,fld);
				dest.addField(fld);
			}else if(atom.isArray()){
				Array data=new Array();
				deepCopy((Array)atom,data);
				dest.addArray(data);
			}else if(atom.isStruct()){
				CompositeData data=new CompositeData();
				deepCopy((CompositeData)atom,data);
				dest.addStruct(data);
			}
		}
	}
	
	/**
	 * 深拷贝.
	 * @param source
	 * @param dest
	 */
	public static void deepCopy(Field source,Field dest){
		// Branches on the destination type and converts the source value to it; for example,
		// FIELD_BYTE narrows the source int to a short and FIELD_INT24 widens it to a long. A type
		// that matches no branch leaves dest unset.
		FieldType ftype=dest.getFieldType();
		if(FieldType.integerType(ftype)){
			if(FieldType.FIELD_BYTE==ftype){
				//byte
				dest.setValue(new Integer(source.intValue()).shortValue());
			} else if(FieldType.FIELD_INT24==ftype){
				//int24
				dest.setValue(new Integer(source.intValue()).longValue());
			} else if(FieldType.FIELD_INT==ftype){
				//int32
				dest.setValue(source.intValue());
			} else if(FieldType.FIELD_SHORT==ftype){
				//short
				dest.setValue(source.shortValue());
			} else if(FieldType.FIELD_LONG==ftype){
				//long
				dest.setValue(source.longValue());
			}
		} else if(FieldType.decimalType(ftype)){
			if(FieldType.FIELD_FLOAT==ftype){
				//float
				Object st = source.getValue();
				// A null source value is copied as a null Float, and doubleValue is not called.
				if(null != st){
					dest.setValue(new Double(source.doubleValue()).floatValue());
				}
				else{
					Float objD = null;
					dest.setValue(objD);
				}
			} else if(FieldType.FIELD_DOUBLE==ftype){
				//double
				Object st = source.getValue();
				// A null source value is copied as a null Double, as in the float case.
				if(null != st){
					dest.setValue(new Double(source.doubleValue()).doubleValue());
				}
				else{
					Double objD = null;
					dest.setValue(objD);
				}
			}
		} else if(ftype==FieldType.FIELD_STRING){
			//string
			dest.setValue(source.strValue());
		} else if(ftype==FieldType.FIELD_IMAGE){
			//binary
			dest.setValue(source.imageValue());
		}
	}
	
	/**
	 * 相等.
	 * 同类型比较.
	 * @param source
	 * @param dest
	 * @return
	 */
	public static boolean atomEquals(AtomData source,AtomData dest){
		// Two nulls are equal and a single null is unequal; atoms whose getCDType differs are
		// unequal before any value is read.
		if(source==null && dest==null){
			return true;
		}else if((source==null&&dest!=null) || (dest==null&&source!=null)){
			return false;
		}
		if(source.getCDType()!=dest.getCDType()){
			return false;
		}
		if(source.isField()){
			if(!fieldEquals((Field)source,(Field)dest)){
				return false;
			}
		}else if(source.isArray()){
			if(!arrayEquals((Array)source,(Array)dest)){
				return false;
			}
		}else if(source.isStruct()){
			if(!structEquals((CompositeData)source,(CompositeData)dest)){
				return false;
			}
		}else{
			// An atom that is not a field, array or struct raises IllegalArgumentException.
			throw new IllegalArgumentException("bad-value");
		}
		return true;
	}
	
	/**
	 * 相等.
	 * @param source
	 * @param dest
	 */
	public static boolean fieldEquals(Field source,Field dest){
		if(source==null && dest==null){
			return true;
		}else if((source==null&&dest!=null) || (dest==null&&source!=null)){
			return false;
		}
		// Fields whose attributes differ are unequal regardless of their values.
		if(!source.getAttr().equals(dest.getAttr())){
			return false;
		}
		FieldType ftype=source.getFieldType();
		// Short fields compare as short, other integer types compare as long, and decimal types
		// compare as double; a type that matches no branch counts as equal once the attributes
		// match.
		if(FieldType.integerType(ftype)){
			if(FieldType.FIELD_SHORT==ftype){
				//short
				if(source.shortValue()!=dest.shortValue()){
					return false;
				}
			} else{
				if(source.longValue()!=dest.longValue()){
					return false;
				}
			} 
		} else if(FieldType.decimalType(ftype)){
			if(source.doubleValue()!=dest.doubleValue()){
				return false;
			}
		} else if(ftype==FieldType.FIELD_STRING){
			//string
			if(!source.strValue().equals(dest.strValue())){
				return false;
			}
		} else if(ftype==FieldType.FIELD_IMAGE){
			//binary
			byte[] images=source.imageValue();
			byte[] imaged=dest.imageValue();
			if(images.length!=imaged.length){
				return false;
			}
			for(int i=0;i<images.length;i++){
				if(images[i]!=imaged[i]){
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * 相等.
	 * @param source
	 * @param dest
	 * @return
	 */
	public static boolean arrayEquals(Array source,Array dest){
		if(source==null && dest==null){
			return true;
		}else if((source==null&&dest!=null) || (dest==null&&source!=null)){
			return false;
		}
		// Elements compare pairwise by index through atomEquals, so a null slot matches only a
		// null slot.
		if(source.size()!=dest.size()){
			return false;
		}
		for(int i=0;i<source.size();i++){
			if(!atomEquals(source.getObject(i),dest.getObject(i))){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 相等.
	 * @param source
	 * @param dest
	 * @return
	 */
	public static boolean structEquals(CompositeData source,CompositeData dest){
		if(source==null && dest==null){
			return true;
		}else if((source==null&&dest!=null) || (dest==null&&source!=null)){
			return false;
		}
		// With equal sizes, each source name must exist in dest and hold an equal atom; for
		// example, source {a,b} and dest {a,c} fail at b.
		if(source.size()!=dest.size()){
			return false;
		}
		Iterator iterator=source.iterator();
		while(iterator.hasNext()){
			String name=(String)iterator.next();
			if(!dest.contains(name)){
				return false;
			}
			if(!atomEquals(source.getObject(name),dest.getObject(name))){
				return false;
			}
		}
		return true;
	}
	
}
