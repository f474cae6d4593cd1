// Stand-in for the platform's request context: what the dispatcher and channel note about the request the current thread serves.
package com.dc.eai.dispatch;

/**
 * One instance per thread; the values only record, nothing acts on them.
 */
public class Context {

	private static final ThreadLocal<Context> current = new ThreadLocal<Context>() {
		protected Context initialValue() {
			return new Context();
		}
	};

	private String senderSysType;

	private String senderNodeId;

	private String tranName;

	private String serviceName;

	private String serviceStatus;

	private Context() {
	}

	/**
	 * The context of the current thread.
	 */
	public static Context getInstance() {
		return current.get();
	}

	public String getSenderSysType() {
		return senderSysType;
	}

	public void setSenderSysType(String senderSysType) {
		this.senderSysType = senderSysType;
	}

	public String getSenderNodeId() {
		return senderNodeId;
	}

	public void setSenderNodeId(String senderNodeId) {
		this.senderNodeId = senderNodeId;
	}

	public String getTranName() {
		return tranName;
	}

	public void setTranName(String tranName) {
		this.tranName = tranName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceStatus() {
		return serviceStatus;
	}

	public void setServiceStatus(String serviceStatus) {
		this.serviceStatus = serviceStatus;
	}
}
