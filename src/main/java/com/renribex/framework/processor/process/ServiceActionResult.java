/*
 * Holds the outcome of one rule lookup: ten name and text values fixed at construction, plus three
 * live collections the rule processor fills after creating it. These are the page service names in
 * order, the DataCopy entries, and a map from page service name to its per-transaction
 * PageServiceConfig.
 */
package com.renribex.framework.processor.process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 规则处理结果: 要展示的交易的各名称、页面服务、描述、布局和数据拷贝
 */
public class ServiceActionResult
{
	/**
	 * The constructor overwrites every one of these "" initializers, so a null argument still
	 * leaves its field null.
	 */
	private String busRuleModuleName = "";

	private String tranModuleName = "";

	private String busName = "";

	private String tranActionName = "";

	private String nextTranActionName = "";

	private String tranName = "";

	private String nextServiceActionName = "";

	private String serviceActionName = "";

	private String tranDescription = "";

	private String serviceLayout = "";

	/** 页面服务名 */
	private List tranServiceList = new ArrayList();

	/** DataCopy */
	private List dataCopyList = new ArrayList();

	/** 页面服务名 -> PageServiceConfig */
	private Map serviceMap = new HashMap();

	/**
	 * The parameter order differs from RuleProcessorImp.execute, so arguments must be matched by
	 * position. The adjacent nextServiceActionName and serviceActionName may be given the same
	 * value, as the rule processor does.
	 */
	public ServiceActionResult(String busRuleModuleName, String tranModuleName, String busName,
			String tranActionName, String nextTranActionName, String tranName,
			String nextServiceActionName, String serviceActionName, String tranDescription,
			String serviceLayout)
	{
		this.busRuleModuleName = busRuleModuleName;
		this.tranModuleName = tranModuleName;
		this.busName = busName;
		this.tranActionName = tranActionName;
		this.nextTranActionName = nextTranActionName;
		this.tranName = tranName;
		this.nextServiceActionName = nextServiceActionName;
		this.serviceActionName = serviceActionName;
		this.tranDescription = tranDescription;
		this.serviceLayout = serviceLayout;
	}

	public String getBusRuleModuleName()
	{
		return busRuleModuleName;
	}

	public String getTranModuleName()
	{
		return tranModuleName;
	}

	public String getBusName()
	{
		return busName;
	}

	public String getTranActionName()
	{
		return tranActionName;
	}

	public String getNextTranActionName()
	{
		return nextTranActionName;
	}

	public String getTranName()
	{
		return tranName;
	}

	public String getNextServiceActionName()
	{
		return nextServiceActionName;
	}

	public String getServiceActionName()
	{
		return serviceActionName;
	}

	public String getTranDescription()
	{
		return tranDescription;
	}

	public String getServiceLayout()
	{
		return serviceLayout;
	}

	/**
	 * Returns the live list, so the caller's additions become part of this result; the rule
	 * processor fills it this way.
	 */
	public List getTranServiceList()
	{
		return tranServiceList;
	}

	/**
	 * Live list of DataCopy entries, filled by the caller in document order.
	 */
	public List getDataCopyList()
	{
		return dataCopyList;
	}

	/**
	 * Live map from page service name to PageServiceConfig. A repeated name keeps the last value
	 * put.
	 */
	public Map getServiceMap()
	{
		return serviceMap;
	}
}
