/*
 * Converts between DBRecord or DBRecordSet rows and CompositeData. On the way out, a record set
 * becomes a list of maps keyed "table.column", which CompositeCDImpl packs vertically into one
 * array per column. On the way in, a named struct of column arrays is split into one map per row,
 * and each map becomes a DBRecord with lowercased keys. A single record can also become a flat
 * struct of string fields.
 */
package com.renribex.framework.utils.compositedatatools;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 实现CompositeData和 DBRecordSet 数据模型相互转换.
 *
 */
public class CompConvertCD{

	private static Log log = LogFactory.getLog(CompConvertCD.class);

	/**
	 * A null value becomes an empty string, and the field's declared length is the value's length;
	 * for example, "abc" gives a string field of length 3.
	 */
	public Field createField(String value){
		if(value==null){
			value="";
		}
		FieldAttr fa = new FieldAttr(FieldType.FIELD_STRING, value.length());
		Field f=new Field(fa);
		f.setValue(value);
		return f;
	}

	@SuppressWarnings("unchecked")
	public CompositeData convertDBRecord (DBRecord out) {
		 // Each column becomes a string field of the same name that holds the record's string
		 // value.
		 Iterator iterator = out.columns();
		 CompositeData comp=new CompositeData();
		 while(iterator.hasNext()) {
	            String key=iterator.next().toString();
	            String value=out.getString(key);
	            comp.addField(key,createField(value));
	    }

		return comp;
	}


	/**
	 * @param tableName
	 *            表单名
	 * @param in
	 *            分表单数据
	 * @return 转换后的DBRecordSet
	 */
	public DBRecordSet convertComposite(String tableName, CompositeData in) {
		// Splits the named table into per-row maps, then turns each map into a DBRecord.
		List list=unpackData(tableName, in);
		return convertList(list);
	}

	public CompositeData convertDBRecordSet(String tableName,
			DBRecordSet out) {
		// An empty record set yields an empty CompositeData without calling the packer.
		if(out.isEmpty()==true){
			return new CompositeData();
		}
		List list =packData(tableName,out);
		CompConvertorable comp=CompositeCDImpl.getCompositeConveInstance();
		// "VER" selects vertical packing. Table "T" with rows {ID=1},{ID=2} becomes the maps
		// {T.ID=1},{T.ID=2}, then a single array "t.id" holding "1","2", because the packer
		// lowercases keys.
		return comp.packData("VER",list);
		
	}
	
	
	  private List packData(String tablename, DBRecordSet dbRecordSet) {
		   
	        List list=new ArrayList();
	        for(int i=0;i< dbRecordSet.size(); i++)
	        {
	            DBRecord dbr=dbRecordSet.getRow(i);
	            Map map=new HashMap();
	          	Iterator iterator=dbr.columns();
	            while(iterator.hasNext()) {
	            	String key=iterator.next().toString();
		            String value=dbr.getString(key);
		            // Column names are prefixed with the table name, so every packed array is
		            // qualified by its table.
		            key=tablename+"."+key;
		            map.put(key, value);	           
	            }
	            list.add(map); 
	        }
	      return list;  
	    }
	    
	  private DBRecordSet convertList(List list){
	    	DBRecordSet dbrset=new DBRecordSet();
	    	
	    	for(int i=0;i<list.size();i++){
	    	   DBRecord dbr=new DBRecord();
	    	   Map map=(Map)list.get(i);
	    	   Iterator iterator=map.entrySet().iterator();
	    	   for (int k = 0; k < map.size(); k++) {
	    		 Map.Entry entry = (Map.Entry) iterator.next();
				 // Keys are lowercased and null values are stored as empty strings.
				 String key = entry.getKey().toString().toLowerCase();
				 String value ="";
				 if (entry.getValue() != null) {
					value = entry.getValue().toString();
				}
	    		   dbr.setString(key , value);
			}
	    	   dbrset.addRow(dbr);
	       }
	    	
	    	return dbrset;
	    }
	    
	    private List unpackData(String tablename, CompositeData out) throws CompositeException{   
	    	if (out == null)
			{
				if (log.isErrorEnabled())
					log.error("返回报文为null");
				throw new CompositeException("下送报文内容为空");
			}
	    	List list=new ArrayList();
	    	int line=0;
	    	// The table is a struct whose members are column arrays, with one element per row.
	    	CompositeData comp=out.getStruct(tablename);
	    	Iterator it=comp.iterator();
	    	Iterator it2=comp.iterator();
	    	try{
	    	// The row count is taken from the first member's array only, since the loop breaks
	    	// after it; an empty struct gives zero rows and an empty list.
	    	while(it2.hasNext()){
	    		String key=(String)it2.next();	    		    		
	    		Array array=comp.getArray(key);
	    		line=array.size();
	    		break;
	    	}

	    	for(int i=0;i<line;i++){
	    		list.add(new HashMap());                //每一个map对应返回数据一条记录
	    	}
	    	 while(it.hasNext()){        //按列遍历取数                            
		            String key=(String)it.next();	            
		            Array array=comp.getArray(key);
		            // Row i takes element i of each column array; for example, {NAME:[a,b],
		            // AGE:[1,2]} yields [{NAME=a,AGE=1},{NAME=b,AGE=2}].
		            for(int i=0;i<line;i++){
		            	String value=array.getField(i).strValue();
		            	((Map)list.get(i)).put(key, value);
		            }		            
		     }	    	
	    	}catch(Exception e){
	    		// Any failure while reading columns surfaces as a CompositeException whose code is
	    		// this text plus the cause's message.
	    		throw new CompositeException("拆分下送报文出错:"+e.getMessage());
	    	}
	   
		return list;
	}
   
}
