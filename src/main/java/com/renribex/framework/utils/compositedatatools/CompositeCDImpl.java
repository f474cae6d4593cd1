/*
 * Converts lists of row maps to CompositeData in two layouts: vertical, with one string array per
 * column, and horizontal, with an array named "array" holding one struct per row. It also unpacks
 * CompositeData back into maps and loads maps into DBRecordSets. Packing accumulates into the
 * instance's comp field and returns it, so repeated packData calls on one instance add to the same
 * CompositeData. getCompositeConveInstance returns a new instance on each call, so each caller
 * starts with a fresh comp. Unpacking either reads the field members of each struct in a named
 * array or flattens a whole tree into one map.
 */
package com.renribex.framework.utils.compositedatatools;

import com.dc.eai.data.Array;
import com.dc.eai.data.AtomData;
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
 * CompositeData工具类，主要处理List和CompositeData间的相互转换
 *
 */
public final class CompositeCDImpl implements CompConvertorable{
	
	private Log log = LogFactory.getLog(CompositeCDImpl.class);
	
	/**
	 * Accumulator shared by both packing layouts and returned from packData, including when the
	 * input is empty.
	 */
	private CompositeData comp = new CompositeData();
	
	private CompositeCDImpl() {
		
	}
	
	public static CompConvertorable getCompositeConveInstance() {
		return new CompositeCDImpl();
	}
	
	/**
	 * value must be non-null, because its length sets the field length; the packers substitute ""
	 * for null map values.
	 */
	private Field createField( String value){   //创建对应字段名的Field对象
		
		FieldAttr fa = new FieldAttr(FieldType.FIELD_STRING, value.length());
		Field f=new Field(fa);
		f.setValue(value);
		return f;
	}
	
	/**
	 * Each element is stored by its toString as a string field, keeping list order.
	 */
	private Array addArray(List datas){
		Array tmp=new Array();
		int count=datas.size();
		for(int i=0;i<count;i++){
			Field field=createField(datas.get(i).toString());
			tmp.addField(field);
		}
		return tmp;
	}
	
	@SuppressWarnings("unchecked")
	private CompositeData packVerticalData(List input) throws CompositeException{
		try{
			int line=input.size();				//竖向接收数据 行数=数据条数
			// The column count comes from the first row; a later row with fewer entries makes
			// iterator.next fail, and that failure is rethrown as a CompositeException.
			int column=((Map)input.get(0)).size();	//竖向接收数据 列数=map的长度 
					
			List list=new ArrayList();	
			
			for(int i=0;i<column;i++){
				list.add(new ArrayList());			//初始化list,每一个list代表一列数据.一行数据变成多列数据
			}
			
			for(int i=0;i<line;i++){
				Map table=(Map)input.get(i);
				Iterator iterator=table.entrySet().iterator();
				
				for(int k=0;k<column;k++){
					// Column k collects the k-th entry of every row in iteration order; for
					// example, [{a=1,b=2},{a=3,b=4}] gives a:["1","3"] and b:["2","4"].
					Map.Entry entry=(Map.Entry)iterator.next();
 					String value="";
 					if(entry.getValue()!=null)
 						value=entry.getValue().toString();
 			        ((List)list.get(k)).add(value);	            //map内的第k个value放入第k列
 					// Columns are added only once the last row has been read, each named by that
 					// row's k-th key in lower case.
 					if(i==line-1){							    //遍历map后,组合数据到compositeData
 						this.comp.addArray(entry.getKey().toString().toLowerCase(),addArray((List)list.get(k)));
 					}
 					
 					
 				}
			}
					
			
		}catch(Exception e){
			e.printStackTrace();
			throw new CompositeException("对上传报文进行打包出错:"+e.getMessage());
		}
		
		return this.comp; 
	}
	
	@SuppressWarnings("unchecked")
	private CompositeData packHorizontalData(List input)throws CompositeException{
		try{
			int column=((Map)input.get(0)).size();
			int line=input.size();
			Array tmp=new Array();        //数组存放CompositeData
			
			for(int i=0;i<line;i++){
				CompositeData temp=new CompositeData();               //每次的compositeData放入一条记录的数据
				Map table=(Map)input.get(i);
				Iterator iterator=table.entrySet().iterator();
				
				for(int k=0;k<column;k++){
					Map.Entry entry=(Map.Entry)iterator.next();
 					String value="";
 					if(entry.getValue()!=null)
 						value=entry.getValue().toString();
 			        // Each row becomes a struct of string fields with lowercased keys; the same
 			        // example input gives array "array" holding {a=1,b=2} and {a=3,b=4}.
 			        temp.addField(entry.getKey().toString().toLowerCase(), createField(value));	
				}
				tmp.addStruct(temp);
			}
			
			this.comp.addArray("array", tmp);
		}catch(Exception e){
			e.printStackTrace();
			throw new CompositeException("对上传报文进行打包出错:"+e.getMessage());
		}
		return this.comp;
	}
	
	/**
	 *将list数据放入DBRecordSet中.
	 *@param list
	 *@return
	 *@throws CompositeException
	 **/
	public DBRecordSet packData(List list) throws CompositeException
	{   
	        DBRecordSet dbRecords = new DBRecordSet();
	        
	        if(list.isEmpty())
	        {
	            return dbRecords;
	        }
	        int size = list.size();
	        for(int i=0;i<size;i++)
	        {
	        	DBRecord dbRecord = new DBRecord();
	        	// Each map becomes the column map of one DBRecord, giving one row per list
	        	// element.
	        	dbRecord.setColumnMap((Map)list.get(i));
	        	dbRecords.addRow(dbRecord);
	        }
	        return dbRecords;
		}
	
	/**
	 * @param table 打包方式，"VER"为竖向，其他为横向
	 * @param input 数据列表
	 * @return   
	 * 
	 */
	public CompositeData packData(String table, List input) throws CompositeException
	{
		
		if(input.isEmpty())             //如果为空直接返回空的
			return this.comp;
		
		// "VER" is matched ignoring case; any other value selects the horizontal layout.
		if(table.equalsIgnoreCase("VER"))  //竖向数据
			this.comp=packVerticalData(input);  
		else
			this.comp=packHorizontalData(input);
		
		return this.comp;
	}
	
	public List unpackData(String table, CompositeData out) throws CompositeException
	{		
		if (out == null)
		{
			if (log.isErrorEnabled())
				log.error("返回报文为null");
			throw new CompositeException("下送报文内容为空");
		}
		List list = new ArrayList();
		// Each element of the named array is a struct, and only its field members are copied into
		// that row's map; nested arrays and structs are skipped.
		Array tmp = out.getArray(table);
		int size = tmp.size();
		try {
			for (int i = 0; i < size; i++) {
				Map map = new HashMap();
				unpackHead(map, tmp.getStruct(i));
				list.add(map);
			}
		} catch (Exception e) {
			throw new CompositeException("拆分下送报文出错:" + e.getMessage());
		}
		return list;
	}
	
	
	public Map unpackData(CompositeData out) throws CompositeException {
		
		if (out == null){
			if (log.isErrorEnabled())
				log.error("返回报文为null");
			throw new CompositeException("下送报文内容为空");
		}
		
		Map map=new HashMap();
		try {			
			// Flattens the whole tree into one map, so a nested key overwrites an outer key of the
			// same name.
			unpackStruct(map, out);
		} catch (Exception e) {
			throw new CompositeException("拆分下送报文出错:" + e.getMessage());
		}
		return map;
	}

	/**
	 * Builds new maps instead of editing the input. Keys that differ only in case collapse to one
	 * entry, with the later one in iteration order winning, and null values become "".
	 */
	public List listKeytoLowerCase(List list) throws CompositeException{
		List temp=new ArrayList();
		if(list.isEmpty()){
			return temp;			
		}
		int size = list.size();
		for (int i = 0; i < size; i++) {
				Map tmp = new HashMap();
				Map map = (Map) list.get(i);
				Iterator iterator = map.entrySet().iterator();
				for (int k = 0; k < map.size(); k++) {
					Map.Entry entry = (Map.Entry) iterator.next();
					String value = "";
					if (entry.getValue() != null)
						value = entry.getValue().toString();
					tmp.put(entry.getKey().toString().toLowerCase(), value);
				}
				
				temp.add(tmp);
		}
		return temp;
	}
	
	/*对以下拆分返回报文提供处理方法*/
	@SuppressWarnings("unchecked")
	private void unpackStruct(Map map, CompositeData struct) {
		Iterator it = struct.iterator();
		while (it.hasNext()) {
			String modelKey=(String)it.next();
			AtomData atom = struct.getObject(modelKey);
			// A member whose object is null ends the walk, so later members are not read.
			if (atom == null)
				break;
			if (atom.isField()) {
				Field field = (Field) atom;
				map.put(modelKey, field
						.getValue());
			} else if (atom.isArray()) {
				unpackArray((Array) atom, map,modelKey);
			} else {
				unpackStruct(map, (CompositeData) atom);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void unpackHead(Map map, CompositeData struct) {
		Iterator it = struct.iterator();
		while (it.hasNext()) {
			String modelKey=(String)it.next();
			AtomData atom = struct.getObject(modelKey);
			if (atom.isField()) {
				Field field = (Field) atom;
				map.put(modelKey, field
						.getValue());
			}
			
		}
	}

	@SuppressWarnings("unchecked")
	private void unpackArray(Array array, Map map, String key) {
		// type records the kind of the last non-field element: 0 means only fields were seen, 1 an
		// array, 2 a struct.
		int type = 0;
		List list = new ArrayList();
		try {
			for (int i = 0; i < array.size(); i++) {
				AtomData atom = array.getObject(i);
				if (atom.isField()) {
						Field field = (Field) atom;
						list.add(field.getValue());
					
				} else if (atom.isArray()) {
					Array array1 = (Array) atom;
					list.add(array1);
					type = 1;
				} else {
					CompositeData cd = (CompositeData) atom;
					list.add(cd);
					type = 2;
				}
			}
			switch (type) {
				case 0 :
					if (list.size() > 0) {
						// An array of plain fields is stored under the key as a String[]; an empty
						// array stores nothing.
						String[] values = new String[list.size()];
						for (int i = 0; i < list.size(); i++) {
							values[i] = (String) list.get(i);
						}
						map.put(key,values);
					}
					break;
				case 1 :
					// Nested arrays recurse with the same key, so each inner field array replaces
					// the previous one and the last one wins.
					for (int i = 0; i < list.size(); i++)
						unpackArray((Array) list.get(i), map,key);
					break;
				default :
					// Struct elements are flattened into the same map.
					for (int i = 0; i < list.size(); i++)
						unpackStruct(map, (CompositeData) list.get(i));
					break;
			}
		} catch (Exception e) {
			// Failures are printed and swallowed, so the map may be left partly filled.
			e.printStackTrace();
		}
	}
}
