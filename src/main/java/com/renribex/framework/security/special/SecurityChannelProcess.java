/*
 * Handles the message header for a traditional channel's requests and responses. On the way in it
 * stamps a fixed sender node id into the dispatch Context. It then unpacks the header from the raw
 * packet into the CompositeData, using the request header's package mode, and rewrites that data
 * in place with the request head mapper if one is configured. The way out mirrors this with the
 * response head mapper and response header packing. The raw-byte hooks return their data
 * unchanged, the error-pack hooks do nothing, and every hook that reads config needs setConfig to
 * have run first.
 */
package com.renribex.framework.security.special;

import com.dc.eai.channel.exception.ChannelDataConvertProcessException;
import com.dc.eai.channel.traditional.ChannelSpecialProcess;
import com.dc.eai.config.ChannelConfig;
import com.dc.eai.conv.ExpressionDataMapper;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.PackageConverter;
import com.dc.eai.conv.PackageModeFactory;
import com.dc.eai.data.CompositeData;
import com.dc.eai.dispatch.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SecurityChannelProcess implements
		ChannelSpecialProcess {

	private static Log log = LogFactory.getLog(SecurityChannelProcess.class);

	/**
	 * Channel configuration that supplies the header package modes, IO configs and head mappers;
	 * it stays null until setConfig runs, and every header hook dereferences it.
	 */
	private ChannelConfig config;

	/**
	 * 设置渠道对应的配置文件对象
	 * 
	 * @param config
	 *            渠道配置文件类
	 */
	public void setConfig(ChannelConfig config) {
		this.config = config;
	}

	public static void main(String[] args) {
	}

	/**
	 * Returns the received bytes untouched, so nothing is transformed before unpacking.
	 */
	public byte[] afterRecvRequest(byte[] data){
		return data;
	}

	public void beforeUnpack(InputPacket packet, CompositeData data) {
		// Sets the sender node on the shared Context singleton before any header work, so it is
		// already in place even if unpacking then fails.
		Context.getInstance().setSenderNodeId("0000008312");
		if (log.isDebugEnabled()) {
			log.debug("传统渠道特殊处理：报文头拆包开始");
		}
		PackageModeFactory factory = PackageModeFactory.getFactory();
		try {
			// The converter is chosen by the request header's package mode; it unpacks the header
			// fields described by the header's IO config into data.
			PackageConverter converter = factory.getPackageMode(this.config
					.getRequestHeader().getPackageMode());
			converter.unpack(packet, data, this.config.getRequestHeader()
					.getIOConfig());
		} catch (Exception e) {
			// Any failure is wrapped in a ChannelDataConvertProcessException tagged "unpack" and
			// rethrown, so callers see a single exception type for this stage.
			ChannelDataConvertProcessException ce = new ChannelDataConvertProcessException(
					"unpack", e);
			if (log.isErrorEnabled())
				log.error("传统渠道特殊处理报文头拆包失败!", e);
			throw ce;
		}
		if (log.isDebugEnabled())
			log.debug("传统渠道特殊处理：报文头拆包结束 报文头data[" + data + "]");
	}

	public void beforeMapIn(CompositeData data) {
		try {
			// Without a configured request head mapper the data is left as it is.
			if (this.config.getRequestHeadMapper() != null) {
				ExpressionDataMapper mapper = new ExpressionDataMapper(this.config
						.getRequestHeadMapper());
				// Source and target are the same object, so mapped fields are written back into
				// data itself.
				mapper.map(data, data);
			}
		} catch (Exception se) {
			ChannelDataConvertProcessException ce = new ChannelDataConvertProcessException(
					"map_in", se);
			// The data as it stood at the failure is attached as the "requesthead" scene for
			// diagnosis.
			ce.addScene("requesthead", data);
			if (log.isErrorEnabled())
				log.error("传统渠道特殊处理报文头映射处理失败", se);
			throw ce;
		}
		if (log.isDebugEnabled()) {
			log.debug("传统渠道特殊处理-拆包前映射处理,映射后数据：\n" + data);
		}
	}

	public String getTranName(InputPacket packet, CompositeData data) {
		byte[] dest = new byte[10];
		// The transaction name is the first 10 bytes of the packet buffer, decoded with the
		// platform default charset; a buffer shorter than 10 bytes makes arraycopy throw
		// IndexOutOfBoundsException.
		System.arraycopy(packet.getBuff(), 0, dest, 0, 10);
		String tranname = new String(dest);
		System.out.println("传统渠道特殊处理交易识别：[" + tranname + "]");
		return tranname;
	}

	public void beforeMapOut(CompositeData data) {
		try {
			// Follows the same pattern as beforeMapIn, but uses the response head mapper, the
			// "map_out" stage tag and a "responsehead" scene.
			if (this.config.getResponseHeadMapper() != null) {
				ExpressionDataMapper mapper = new ExpressionDataMapper(this.config
						.getResponseHeadMapper());
				mapper.map(data, data);
			}
		} catch (Exception se) {
			ChannelDataConvertProcessException ce = new ChannelDataConvertProcessException(
					"map_out", se);
			ce.addScene("responsehead", data);
			if (log.isErrorEnabled())
				log.error("传统渠道特殊处理响应报文头映射处理失败", se);
			throw ce;
		}
		if (log.isDebugEnabled())
			log.debug("传统渠道特殊处理-组包前前映射处理,映射后数据：\n" + data);
	}

	public void beforePack(OutputPacket packet, CompositeData data) {

		if (log.isDebugEnabled())
			log.debug("传统渠道特殊处理：报文头组包开始");
		PackageModeFactory factory = PackageModeFactory.getFactory();
		try {
			// Packs the header from data into the output packet using the response header's
			// package mode and IO config; failures are wrapped with the "pack" tag.
			PackageConverter converter = factory.getPackageMode(this.config
					.getResponseHeader().getPackageMode());
			converter.pack(packet, data, this.config.getResponseHeader()
					.getIOConfig());
		} catch (Exception e) {
			ChannelDataConvertProcessException ce = new ChannelDataConvertProcessException(
					"pack", e);
			if (log.isErrorEnabled())
				log.error("传统渠道特殊处理报文头组包失败!", e);
			throw ce;
		}
		if (log.isDebugEnabled())
			log.debug("传统渠道特殊处理：报文头组包结束 报文头data[" + data + "]");
	}

	/**
	 * Error and system-error responses get no extra header handling.
	 */
	public void beforePackError(OutputPacket packet, CompositeData data) {
	}

	public void beforePackSystemError(OutputPacket packet, CompositeData data) {
	}

	/**
	 * Bytes are sent exactly as packed.
	 */
	public byte[] beforeSendResponse(byte[] data){
		return data;
	}

}
