package com.renribex.framework.utils.compositedatatools;

import com.dc.eai.data.CompositeData;

import java.util.List;
import java.util.Map;

/**
 * 实现List数据列表和CompositeData数据模型的相互转换
 */
public interface CompConvertorable {

	
	/**
	 * 将List数据列表，转换为DBRecordSet
	 * @param input 数据列表
	 * @return DBRecordSet数据格式
	 * @throws CompositeException
	   *         List转换为DBRecordSet异常
	 */	
	public abstract DBRecordSet packData(List input)throws CompositeException;

	/**
	 * 将List数据列表，转换为CompositeData
	 * @param tableName 打包方式，"VER"为竖向，其他为横向
	 * @param input 数据列表
	 * @return CompositeData数据格式
	 * @throws CompositeException
	 *         List转换为CompositeData异常
	 */	
	public abstract CompositeData packData(String tableName,List input)throws CompositeException;

	
	/**
	 * 将CompositeData不分表单数据转换为Map数据格式
	 * @param out CompositeData中的不分表单数据
	 * @return 返回表单对应的Map数据格式数据
	 * @throws CompositeException
	 * 		       CompositeData转Map异常 
	 */
	public abstract Map unpackData(CompositeData out)throws CompositeException;
	
	
	/**
	 * 将CompositeData分表单数据转换为List<Map>数据格式
	 * @param tableName 表单名
	 * @param out CompositeData中的分表单数据
	 * @return 返回表单对应的List<Map>数据格式数据
	 * @throws CompositeException
	 * 		       CompositeData转List异常 
	 */
	public abstract List unpackData(String tableName,CompositeData out)throws CompositeException;
	 
	  /**
       *将Map中的key转换为小写字母.
       *@param list
       *
       *@return
       *
       *@throws CompositeException
       */
	
	public abstract List listKeytoLowerCase(List list)throws CompositeException;

}
