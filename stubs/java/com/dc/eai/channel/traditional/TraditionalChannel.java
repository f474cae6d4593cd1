// Stand-in for the platform's traditional channel: the tran name and header come from the special process, the body from each tran's layout.
package com.dc.eai.channel.traditional;

import com.dc.eai.channel.Channel;
import com.dc.eai.channel.ChannelException;
import com.dc.eai.channel.Tran;
import com.dc.eai.config.ChannelConfig;
import com.dc.eai.config.TranConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.data.CompositeData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A channel of raw byte[] requests. setConfig and setSpecialProcess must be called before use.
 */
public class TraditionalChannel implements Channel {

	private static Log log = LogFactory.getLog(TraditionalChannel.class);

	private ChannelConfig config;

	private ChannelSpecialProcess specialProcess;

	public TraditionalChannel() {
	}

	public ChannelConfig getConfig() {
		return config;
	}

	public void setConfig(ChannelConfig config) {
		this.config = config;
	}

	public ChannelSpecialProcess getSpecialProcess() {
		return specialProcess;
	}

	public void setSpecialProcess(ChannelSpecialProcess specialProcess) {
		this.specialProcess = specialProcess;
	}

	/**
	 * Runs afterRecvRequest, asks the special process for the tran name and looks it up by exact
	 * name (no trimming).
	 */
	public Tran getTran(Object request) {
		byte[] buff;
		String tranName;
		try {
			buff = specialProcess.afterRecvRequest((byte[]) request);
			tranName = specialProcess.getTranName(new InputPacket(buff), new CompositeData());
		} catch (ChannelException e) {
			throw e;
		} catch (RuntimeException e) {
			throw new ChannelException("tran_identify_error", e);
		}
		TranConfig tranConfig = config.getTran(tranName);
		if (tranConfig == null) {
			throw new ChannelException("tran_not_found", "tran_not_found [" + tranName + "]");
		}
		if (log.isDebugEnabled())
			log.debug("渠道[" + config.getName() + "]识别交易[" + tranName + "]");
		return new TraditionalTran(this, tranConfig, request, buff);
	}

	/**
	 * The error text as plain bytes, through beforeSendResponse.
	 */
	public Object processError(String errCode, String errMsg) {
		return specialProcess.beforeSendResponse(errorText(errCode, errMsg).getBytes());
	}

	/**
	 * "code:message", or the message alone when it already starts with the code.
	 */
	static String errorText(String errCode, String errMsg) {
		if (errMsg == null || errMsg.equals(errCode))
			return String.valueOf(errCode);
		if (errCode == null || errMsg.startsWith(errCode))
			return errMsg;
		return errCode + ":" + errMsg;
	}
}
