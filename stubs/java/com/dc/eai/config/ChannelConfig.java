// Stand-in for the platform's channel settings: name, message headers, optional head mappers and the trans.
package com.dc.eai.config;

import java.util.LinkedHashMap;
import java.util.Map;

public class ChannelConfig {

	private String name;

	private PackageConfig requestHeader = new PackageConfig();

	private PackageConfig responseHeader = new PackageConfig();

	private MapperConfig requestHeadMapper;

	private MapperConfig responseHeadMapper;

	private Map<String, TranConfig> trans = new LinkedHashMap<String, TranConfig>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Never null; an unset header has no fields.
	 */
	public PackageConfig getRequestHeader() {
		return requestHeader;
	}

	public void setRequestHeader(PackageConfig requestHeader) {
		this.requestHeader = requestHeader;
	}

	public PackageConfig getResponseHeader() {
		return responseHeader;
	}

	public void setResponseHeader(PackageConfig responseHeader) {
		this.responseHeader = responseHeader;
	}

	/**
	 * Null when the request header is not mapped.
	 */
	public MapperConfig getRequestHeadMapper() {
		return requestHeadMapper;
	}

	public void setRequestHeadMapper(MapperConfig requestHeadMapper) {
		this.requestHeadMapper = requestHeadMapper;
	}

	public MapperConfig getResponseHeadMapper() {
		return responseHeadMapper;
	}

	public void setResponseHeadMapper(MapperConfig responseHeadMapper) {
		this.responseHeadMapper = responseHeadMapper;
	}

	public void addTran(TranConfig tran) {
		trans.put(tran.getName(), tran);
	}

	/**
	 * The tran of exactly this name, or null.
	 */
	public TranConfig getTran(String name) {
		return trans.get(name);
	}
}
