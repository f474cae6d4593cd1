// Stand-in for the platform's fixed-length converter: consecutive fields of fixed length, counted in characters.
package com.dc.eai.conv.packconv;

import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.PackageConverter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.util.pack.ConvertException;

/**
 * Layout: a FixedLengthIOConfig (null means no fields). Lengths count characters of the text in
 * the platform charset, because messages carry Chinese text. Unpacked values are string fields,
 * never trimmed; packed values are padded with spaces and cut to their length. A field of length
 * REST takes the rest of the message.
 */
public class FixedLengthPackageConverter implements PackageConverter {

	public void unpack(InputPacket packet, CompositeData data, Object ioConfig) {
		if (ioConfig == null)
			return;
		byte[] buff = packet.getBuff();
		String text = new String(buff, packet.getOffset(), buff.length - packet.getOffset());
		int pos = 0;
		for (FixedLengthFieldConfig fc : ((FixedLengthIOConfig) ioConfig).getFields()) {
			int end = fc.getLength() == FixedLengthFieldConfig.REST ? text.length() : pos + fc.getLength();
			if (end > text.length()) {
				ConvertException e = new ConvertException("data_too_short");
				e.addScene("field", fc.getName());
				e.addScene("data", text);
				throw e;
			}
			String value = text.substring(pos, end);
			Field field = new Field(new FieldAttr(FieldType.FIELD_STRING, value.length()));
			field.setValue(value);
			data.addField(fc.getName(), field);
			pos = end;
		}
		packet.setOffset(packet.getOffset() + text.substring(0, pos).getBytes().length);
	}

	/**
	 * A field absent from data, or without a value, is written as spaces.
	 */
	public void pack(OutputPacket packet, CompositeData data, Object ioConfig) {
		if (ioConfig == null)
			return;
		StringBuffer text = new StringBuffer();
		for (FixedLengthFieldConfig fc : ((FixedLengthIOConfig) ioConfig).getFields()) {
			Field field = data.getField(fc.getName());
			Object value = field == null ? null : field.getValue();
			String s = value == null ? "" : value.toString();
			if (fc.getLength() == FixedLengthFieldConfig.REST) {
				text.append(s);
				continue;
			}
			if (s.length() > fc.getLength())
				s = s.substring(0, fc.getLength());
			text.append(s);
			for (int i = s.length(); i < fc.getLength(); i++)
				text.append(' ');
		}
		packet.write(text.toString().getBytes());
	}
}
