/*
 * Fills a destination CompositeData from a set of named source records, driven by the ordered
 * expression items in a MapperConfig. The set-based map first seeds the destination through
 * cpBase. It then registers the destination in the set under "temp", so later expressions can read
 * fields that earlier items wrote. Each item is then evaluated in config order, and the result is
 * stored as a copied structure, array or field, or as a new field typed from the DataDictionary
 * entry matched by splitField. The single-source map wraps its source under "in" and delegates to
 * the set-based map, and config must be set before either map runs.
 */
package com.dc.eai.conv;

import com.dc.eai.config.DataDictionary;
import com.dc.eai.config.DictionaryItem;
import com.dc.eai.config.MapperConfig;
import com.dc.eai.data.Array;
import com.dc.eai.data.AtomData;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.CompositeDataSet;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.eai.util.CompositeDataHelper;
import com.dc.expr.CompositeDataExprData;
import com.dc.expr.Exp;
import com.dc.expr.ExpType;
import com.dc.expr.ExprData;
import com.dc.expr.ExprException;
import com.dc.expr.NotFoundExprException;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 对于存在于数据字典中的字段进行映射,根据MapperConfig中的表达式进行计算
 */
public final class ExpressionDataMapper implements DataMapper {
    /**
     * One logger shared by all instances; every debug or warn call is guarded except the per-base
     * line in cpBase.
     */
    private static Log log = LogFactory.getLog(ExpressionDataMapper.class);
    
    //用来表示配置文件中针对数据字典中不存在字段映射配置项
    public static final String MAPPINGWITHOUTDICT="MappingWithoutDict";
	
    //映射配置对象
    private MapperConfig config;

    /**
     * 构造函数
     * 
     * @param config
     */
    public ExpressionDataMapper(MapperConfig config) {
        super();
        this.config = config;
    }

    /**
     * Leaves config unset, so map would fail on config.size() unless setMapperConfig runs first.
     */
    public ExpressionDataMapper() {
    }

    public void map(CompositeDataSet set, CompositeData dest) {
        Exp exp = null;
        String itemName;
        // The item count is read once, and the loop below walks items strictly by this index
        // order.
        int size = config.size();
        
        //用来控制是否执行数据字典中不存在字段的映射，为true时执行
        boolean mappingFlag=false;

        if (log.isDebugEnabled())
            log.debug("******** 映射开始");

        // Runs before the size check, so even a config with no items still copies the base records
        // into dest.
        cpBase(set, dest);

        if (log.isDebugEnabled())
            log.debug("共有 [" + size + "] 个条目");
        if (size == 0)
            return;

        // Registering dest in the set lets an expression such as temp.X read a field that an
        // earlier item produced; the entry is removed after the loop, and the early return above
        // happens before it is added.
        String tempName = "temp";
        set.putData(tempName, dest);
        ExprData exprData = new CompositeDataExprData(set);

        
        for (int i = 0; i < size; i++) {

            itemName = config.getItemName(i);
            exp = (Exp) config.getItemValue(i);
            
            // The marker item is consumed here whatever its position, but it enables the flag only
            // at index 0.
            if(MAPPINGWITHOUTDICT.equals(itemName)){
            	if(i==0){
            		//置调用开关            		
                	if(log.isDebugEnabled()){
        				log.debug("发现MappingWithoutDict映射项,启用针对数据字典中不存在的字段映射功能");
            		}
                	mappingFlag=true;	
            	}else{
            		//提示MappingWithoutDict配置项没有配置在第一个映射项
                	if(log.isWarnEnabled()){
        				log.warn("MappingWithoutDict映射项不是第一个映射项配置，忽略该配置，对数据字典中不存在字段不做映射");
            		}
            	}
            	continue;
            }            

            
            //如果映射项是附加在目标字段属性上的表达式，则将计算的值直接赋给目标的相应的属性，跳过字段的创建
            int index = itemName.lastIndexOf("@");
            if (index > 0) {
                AtomData atom;
                String attr = itemName.substring(index + 1);
                try {
                	exp = exp.eval(exprData);
                    // Attribute items only update objects that already exist in dest, so they must
                    // come after the item that creates the target.
                    atom = dest.getObject(itemName.substring(0,
                            index));
                    if (atom == null) {
                        if (log.isWarnEnabled()) {
                            log.warn(itemName.substring(0, index)
                                    + ": 不存在，跳过");
                        }
                        continue;
                    }
                    atom.setAttribute(attr, exp.strValue());
                    if (log.isDebugEnabled()) {
                        log.debug(itemName + "\t" + "= {"
                                + exp.strValue() + "}");
                    }
                    continue;
                } catch (ExprException e) {

                    if (log.isErrorEnabled()) {
                        log.error("表达式[" + i + "]映射出错，名字：" + itemName, e);
                    }
                    continue;
                }
            } else if (index == 0) {
                if (log.isWarnEnabled()) {
                    log.warn(itemName+": 名称非法，跳过");
                }
                continue;
            }

            // Both evaluation failures skip only this item, so one bad expression does not stop
            // the rest of the mapping.
            try {
                exp = exp.eval(exprData);
            } catch (ExprException exe) {
                if (log.isDebugEnabled()) {
                    log
                            .debug(exe.errCode() + itemName + "表达式计算失败",
                                    exe);
                }
                continue;
            } catch (NotFoundExprException nfe) {
                if (log.isDebugEnabled()) {
                    log.debug(nfe.errCode() + itemName);
                }
                continue;
            }

            try {
                // Object results are copied rather than stored by reference: composites through
                // shadowCopy, arrays and fields through deepCopy; any other object type adds
                // nothing.
                if (exp.getType() == ExpType.OBJECT_TYPE) {
                    Object obj = exp.objectValue();
                    if (obj instanceof CompositeData) {
                        CompositeData destValue = new CompositeData();
                        CompositeDataHelper.shadowCopy(
                                (CompositeData) exp.objectValue(), destValue);

                        dest.addStruct(itemName, destValue);
                        if (log.isDebugEnabled()) {
                            log.debug (itemName + " = {\n" + destValue + "}");
                        }
                    } else if (obj instanceof Array) {
                        Array destValue = new Array();
                        CompositeDataHelper.deepCopy((Array) exp.objectValue(),
                                destValue);
                        dest.addArray(itemName, destValue);
                        if (log.isDebugEnabled()) {
                            log.debug (itemName + " = {\n" + destValue + "}");
                        }
                    } else if (obj instanceof Field) {
                        Field source = (Field) obj;
                        Field destValue = new Field(source.getAttr());
                        CompositeDataHelper.deepCopy(source, destValue);
                        dest.addField(itemName, destValue);
                        if (log.isDebugEnabled()) {
                            log.debug (itemName + " = {\n" + destValue + "}");
                        }
                    }
                    continue;
                } else if (itemName.startsWith("##")) {
                    if (log.isDebugEnabled()) {
                        log.debug ("填充报文：" + itemName + "\t Index: " + i + " }");
                    }
                    continue;
                } else {
                	Field fvalue=null;
                    DataDictionary dict =DataDictionary.instance();
                    // The dictionary key drops the path and any index, so "in.body.ACCT_NO[2]" is
                    // looked up as "ACCT_NO".
                    DictionaryItem ditem= dict.getItem(splitField(itemName));
                    
                    //配置了MappingWithoutDict映射项进行映射处理
                    if(mappingFlag){
                    	Object obj=null;
                    	try{
                    		// A non-object result makes objectValue throw here; obj stays null,
                    		// and the dictionary or constant branch is used instead.
                    		obj=exp.objectValue();
                    	}catch(Exception e){
                    		//提示字段是基本类型并且使用数据字典配置属性进行映射
                        	if(log.isDebugEnabled()){
        						log.debug(itemName+"获取源字段对象失败，根据数据字典配置字段属性");
        					}
                    	}
                    	
                    	if(obj!=null&&obj instanceof Field){
                        	//使用源域对象属性进行映射
                        	Field source = (Field) obj;
                        	// Type, length and scale are taken from the source field, so a field
                        	// absent from the dictionary keeps its source's shape.
                        	fvalue = new Field(new FieldAttr(source.getAttr()
                        			.getType(), source.getAttr().getLength(),source.getAttr().getScale()));
                            CompositeDataHelper.deepCopy(source, fvalue);
                            dest.addField(itemName, fvalue);
                        }else if (ditem != null) {
                        	//使用数据字典获取属性进行配置
                        	fvalue = new Field(new FieldAttr(ditem.getType(), ditem.getLength(),
                                    ditem.getScale()));

                            FieldType ftype = fvalue.getFieldType();
                            
                            //对属性赋值
                            if (FieldType.FIELD_SHORT == ftype) {
                                // The int result is narrowed to short, so 70000 wraps to 4464
                                // (70000 - 65536); FIELD_BYTE below takes the same path.
                                fvalue.setValue(new Integer(exp.intValue())
                                        .shortValue());
                            } else if (FieldType.FIELD_BYTE == ftype) {
                                fvalue.setValue(new Integer(exp.intValue())
                                        .shortValue());
                            } else if (FieldType.FIELD_INT24 == ftype) {
                                fvalue.setValue(exp.longValue());
                            } else if (FieldType.FIELD_INT == ftype) {
                                fvalue.setValue(exp.intValue());
                            } else if (FieldType.FIELD_LONG == ftype) {
                                fvalue.setValue(exp.longValue());
                            } else if (FieldType.FIELD_FLOAT == ftype) {
                                fvalue.setValue(new Double(exp.doubleValue())
                                        .floatValue());
                            } else if (FieldType.FIELD_DOUBLE == ftype) {
                                fvalue.setValue(new Double(exp.doubleValue())
                                        .doubleValue());
                            } else if (ftype == FieldType.FIELD_STRING) {
                                fvalue.setValue(exp.strValue());
                            } else if (ftype == FieldType.FIELD_IMAGE) {
                                fvalue.setValue(exp.imageValue());
                            }

                            dest.addField(itemName, fvalue);
                        } else {
                        	if(log.isWarnEnabled()){
        						log.warn(itemName+"在数据字典中不存在！");
        					}
                        	//尝试经映射文件中的字符串常量作为字段值取出属性
                        	String val=null;
                        	try{
                        		val=exp.strValue();
                        		if(val!=null){
                        			// The field length is the string's own length with scale 0, so
                        			// the constant "ABC" becomes a string field of length 3.
                        			fvalue = new Field(new FieldAttr(FieldType.FIELD_STRING, val.length(), 0));
                        			fvalue.setValue(val);
                                    dest.addField(itemName, fvalue);
                        		}	
                        		
                        	}catch(Exception e){
	                        	if(log.isWarnEnabled()){
	        						log.warn(itemName+"在数据字典中不存在！并且不是映射文件中的字符串常量类型，当前字段不做映射");
	        					}
                        	}
                        }
                    	
                    }else{
                        // Without the flag, an item with no dictionary entry is skipped after a
                        // warning and adds nothing to dest.
                        if(ditem==null){
                        	if(log.isWarnEnabled()){
        						log.warn(itemName+"在数据字典中不存在！并且未配置MappingWithoutDict映射项，当前字段不做映射");
        					}
                        }else{

                        //根据数据字典获取属性进行配置
                        fvalue = new Field(new FieldAttr(ditem.getType(), ditem.getLength(),
                                ditem.getScale()));
                        FieldType ftype = fvalue.getFieldType();

                        
                        //属性赋值
                        if (FieldType.FIELD_SHORT == ftype) {
                            fvalue.setValue(new Integer(exp.intValue())
                                    .shortValue());
                        } else if (FieldType.FIELD_BYTE == ftype) {
                            fvalue.setValue(new Integer(exp.intValue())
                                    .shortValue());
                        } else if (FieldType.FIELD_INT24 == ftype) {
                            fvalue.setValue(exp.longValue());
                        } else if (FieldType.FIELD_INT == ftype) {
                            fvalue.setValue(exp.intValue());
                        } else if (FieldType.FIELD_LONG == ftype) {
                            fvalue.setValue(exp.longValue());
                        } else if (FieldType.FIELD_FLOAT == ftype) {
                            fvalue.setValue(new Double(exp.doubleValue())
                                    .floatValue());
                        } else if (FieldType.FIELD_DOUBLE == ftype) {
                            fvalue.setValue(new Double(exp.doubleValue())
                                    .doubleValue());
                        } else if (ftype == FieldType.FIELD_STRING) {
                            fvalue.setValue(exp.strValue());
                        } else if (ftype == FieldType.FIELD_IMAGE) {
                            fvalue.setValue(exp.imageValue());
                        }

                        dest.addField(itemName, fvalue);
                        }
                        
                    }
                    
                    // Logs the value of the field that this item produced.
                    if (log.isDebugEnabled()) {
                        log.debug (itemName + "\t" + "= {"
                                + fvalue.getValue() + "}");
                    }
                }
            } catch (NullPointerException ne) {
                if (log.isDebugEnabled()) {
                    log.debug (itemName + "需要的域不存在，此项映射失败");
                }
                continue;
            } catch (ExprException ee) {
                if (log.isDebugEnabled()) {
                    log.debug (itemName + "需要的域不存在，此项映射失败");
                }
            }
        }
        
        // Removes the "temp" alias so the caller's set no longer holds a reference to dest after
        // mapping.
        set.removeData(tempName);
        if (log.isDebugEnabled()) {
            log.debug ("映射结果：\n" + dest);
        }
    }
    
    /**
     * 为指定的数据字典项创建特定的域
     */
    private Field createFieldwithDict(DictionaryItem ditem,Exp exp){
        //根据数据字典获取属性进行配置
        Field fvalue = new Field(new FieldAttr(ditem.getType(), ditem.getLength(),
                ditem.getScale()));
        // Same type dispatch as map, except that FIELD_INT24 and FIELD_LONG are read through
        // intValue and then widened, so their range is that of int.
        FieldType ftype = fvalue.getFieldType();
        
        //对属性赋值
        if (FieldType.FIELD_SHORT == ftype) {
            fvalue.setValue(new Integer(exp.intValue())
                    .shortValue());
        } else if (FieldType.FIELD_BYTE == ftype) {
            fvalue.setValue(new Integer(exp.intValue())
                    .shortValue());
        } else if (FieldType.FIELD_INT24 == ftype) {
            fvalue.setValue(new Integer(exp.intValue())
                    .longValue());
        } else if (FieldType.FIELD_INT == ftype) {
            fvalue.setValue(exp.intValue());
        } else if (FieldType.FIELD_LONG == ftype) {
            fvalue.setValue(new Integer(exp.intValue())
                    .longValue());
        } else if (FieldType.FIELD_FLOAT == ftype) {
            fvalue.setValue(new Double(exp.doubleValue())
                    .floatValue());
        } else if (FieldType.FIELD_DOUBLE == ftype) {
            fvalue.setValue(new Double(exp.doubleValue())
                    .doubleValue());
        } else if (ftype == FieldType.FIELD_STRING) {
            fvalue.setValue(exp.strValue());
        } else if (ftype == FieldType.FIELD_IMAGE) {
            fvalue.setValue(exp.imageValue());
        }
        return fvalue;
      
    }

    /**
     * Putting the source under "in" matches cpBase's default, so with no bases configured the
     * whole source is copied into dest before the items run.
     */
    public void map(CompositeData src, CompositeData dest) {
        CompositeDataSet set = new CompositeDataSet();
        set.putData("in", src);
        this.map(set, dest);
    }

    /**
     * Keeps only the text after the last '.', then cuts at the last '['; "a.b.NAME" gives "NAME"
     * and "NAME[0]" gives "NAME".
     */
    private String splitField(String fullname) {
        String temp = fullname.substring(fullname.lastIndexOf(".") + 1);
        int index = temp.lastIndexOf("[");
        if (index < 0) {
            return temp;
        } else {
            return temp.substring(0, index);
        }
    }

    /**
     * With no base names configured, only the "in" record is shallow-copied into data; otherwise
     * each named base is copied in config order, and names missing from the set are skipped with a
     * debug message.
     */
    private void cpBase(CompositeDataSet dataset, CompositeData data) {
        CompositeData temp;
        String base;

        if (log.isDebugEnabled()) {
            log.debug ("******** cpBase开始 ");
        }

        if (config.baseSize() == 0) {
            CompositeDataHelper.shadowCopy(dataset.getData("in"), data);
        }
        for (int i = 0; i < config.baseSize(); ++i) {
            base = config.getBase(i);
            temp = dataset.getData(base);
            log.debug ("base[" + i + "] : " + base);

            if (temp != null) {
                CompositeDataHelper.shadowCopy(temp, data);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug ("********"
                            + "不存在CompositeData,其名字为" + config.getBase(i));
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug ("******** cpBase结束");
        }
    }

    /**
     * Drops every entry whose name starts with "##", the same prefix that map evaluates but never
     * stores.
     */
    private void clearTempFields(CompositeData data) {
        for (Iterator it = data.iterator(); it.hasNext();) {
            String name = (String) it.next();
            if (name.startsWith("##"))
                data.removeObject(name);
        }
    }
    
    /**
     * Replaces the configuration that later calls to map will use.
     */
    public void setMapperConfig(MapperConfig config) {
        this.config = config;
    }
}
