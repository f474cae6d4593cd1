// Stand-in for the platform's tran of a traditional channel: packs and unpacks one request with the tran's layouts.
package com.dc.eai.channel.traditional;

import com.dc.eai.channel.Tran;
import com.dc.eai.channel.TranException;
import com.dc.eai.config.PackageConfig;
import com.dc.eai.config.TranConfig;
import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.PackageConverter;
import com.dc.eai.conv.PackageModeFactory;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;

/**
 * Made by TraditionalChannel.getTran for one request.
 */
class TraditionalTran implements Tran {

	private final TraditionalChannel channel;

	private final TranConfig config;

	/**
	 * The request as given to getTran, and its bytes after afterRecvRequest.
	 */
	private final Object request;

	private final byte[] buff;

	TraditionalTran(TraditionalChannel channel, TranConfig config, Object request, byte[] buff) {
		this.channel = channel;
		this.config = config;
		this.request = request;
		this.buff = buff;
	}

	public TranConfig getConfig() {
		return config;
	}

	public String getServiceName() {
		return config.getServiceName();
	}

	/**
	 * Header (beforeUnpack) and body go into the same top-level CompositeData; the body is read
	 * from where the header left the packet offset.
	 */
	public CompositeData unpack(Object request) {
		ChannelSpecialProcess special = channel.getSpecialProcess();
		byte[] data = request == this.request ? buff : special.afterRecvRequest((byte[]) request);
		InputPacket packet = new InputPacket(data);
		CompositeData cd = new CompositeData();
		special.beforeUnpack(packet, cd);
		special.beforeMapIn(cd);
		try {
			PackageConfig body = config.getRequest();
			converter(body).unpack(packet, cd, body.getIOConfig());
		} catch (RuntimeException e) {
			throw new TranException("unpack_error", e);
		}
		return cd;
	}

	public Object pack(CompositeData data) {
		ChannelSpecialProcess special = channel.getSpecialProcess();
		try {
			OutputPacket packet = new OutputPacket();
			special.beforeMapOut(data);
			special.beforePack(packet, data);
			PackageConfig body = config.getResponse();
			converter(body).pack(packet, data, body.getIOConfig());
			return special.beforeSendResponse(packet.toByteArray());
		} catch (TranException e) {
			throw e;
		} catch (RuntimeException e) {
			throw new TranException("pack_error", e);
		}
	}

	public Object packError(CompositeData data) {
		ChannelSpecialProcess special = channel.getSpecialProcess();
		try {
			OutputPacket packet = new OutputPacket();
			special.beforePackError(packet, data);
			PackageConfig body = config.getError();
			converter(body).pack(packet, data, body.getIOConfig());
			return special.beforeSendResponse(packet.toByteArray());
		} catch (TranException e) {
			throw e;
		} catch (RuntimeException e) {
			throw new TranException("pack_error", e);
		}
	}

	/**
	 * Plain text after whatever beforePackSystemError writes; the hook sees the code and message
	 * as string fields "errcode" and "errmsg".
	 */
	public Object packSystemError(String errCode, String errMsg) {
		ChannelSpecialProcess special = channel.getSpecialProcess();
		OutputPacket packet = new OutputPacket();
		CompositeData cd = new CompositeData();
		cd.addField("errcode", stringField(errCode));
		cd.addField("errmsg", stringField(errMsg));
		special.beforePackSystemError(packet, cd);
		packet.write(TraditionalChannel.errorText(errCode, errMsg).getBytes());
		return special.beforeSendResponse(packet.toByteArray());
	}

	private static PackageConverter converter(PackageConfig body) {
		return PackageModeFactory.getFactory().getPackageMode(body.getPackageMode());
	}

	private static Field stringField(String value) {
		Field field = new Field(new FieldAttr(FieldType.FIELD_STRING, value == null ? 0 : value.length()));
		field.setValue(value);
		return field;
	}
}
