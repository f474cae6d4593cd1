/*
 * Builds the request string for an HSM PIN operation and cuts the result out of the reply. The
 * constructor loads the command parts, the pik and the reply offsets from the shared HSMConfig, so
 * those properties must already be set. encapMessages checks for a six-digit PIN and forms its
 * block, and for pintype "3" or "7" it appends a 16-character account field. splitMessages slices
 * the reply between the configured offsets.
 */
package com.renribex.framework.security.impl;

import com.renribex.framework.security.SecurityNormalException;

import java.util.regex.Pattern;

public class HsmMessages {

	private String cmd = "";

	private String pintype = "";

	private String bmkindex = "";

	private String keyflag = "";

	private String pik = "";

	private String pin = "";

	private String pan = "";

	private int beginIndexs = 0;

	private int endIndexs = 0;

  public HsmMessages() {
		init();
	}

	public void init() {
		HSMConfig config = HSMConfig.getInstance(); 
		this.cmd = config.getHSMProperty("cmd");
		this.pintype = config.getHSMProperty("pintype");
		this.bmkindex = config.getHSMProperty("bmkindex");
		this.keyflag = config.getHSMProperty("keyflag");
		this.pik = config.getHSMProperty("pik"); 
		this.beginIndexs = Integer.parseInt(config.getHSMProperty("beginindex"));
		this.endIndexs = Integer.parseInt(config.getHSMProperty("endindex"));
	}

	private String cutRegisterNum(String registno) {
		if ("".equals(registno) || null == registno) {
			throw new SecurityNormalException("Pan 输入空");
		} else {
			int len = registno.length();
			int begin = len - 13;
			if (begin < 0)
				begin = 0;
			// Drops the last character and keeps up to 12 characters before it, then left-pads the
			// result with zeros to 16 characters. For example, "6222021234567890123" (19
			// characters) gives begin 6 and "123456789012", then "0000123456789012"; "12345" gives
			// "0000000000001234".
			String str = registno.substring(begin, len - 1);
			 return "0000000000000000".substring(0, 16 - str.length()) + str;
		}
	}

	private boolean isLegalPinLength(String PinStr) {
		// Accepts exactly six ASCII digits; any other length or character fails.
		if (Pattern.matches("\\d{6}", PinStr))
			return true;
		return false;
	}

	private String makePinBlock(String pwd) {
		String pinBlock = null;
		// A six-digit PIN yields 2 + 6 + 8 = 16 characters.
		pinBlock = "06" + pwd + "FFFFFFFF";
		return pinBlock;
	}

	public String encapMessages(String pwd, String registno) {
		if (!isLegalPinLength(pwd))
			throw new SecurityNormalException("Pin 格式不合法");
		this.pin = makePinBlock(pwd);
		if (this.pik == null || this.pik.equals(""))
			throw new SecurityNormalException("Pik 为空,需要在配置文件中配置该字段");
		String sendMessages = null;

		// Only these two types carry the account field; every other type sends the same fields
		// without it.
		if ((pintype.equalsIgnoreCase("3"))
				|| (pintype.equalsIgnoreCase("7"))){
			this.pan = cutRegisterNum(registno);
			sendMessages = this.cmd + pintype + bmkindex + keyflag + pik + pin
					+ pan;
		} else
			sendMessages = this.cmd + pintype + this.bmkindex + keyflag + pik
					+ pin;
		return sendMessages;
	}

	public String splitMessages(Object recMessages) {
		String reciveMessages = new String((byte[]) recMessages);
		String receivePIN = reciveMessages.substring(this.beginIndexs,
				this.endIndexs);
		return receivePIN;
	}
}
