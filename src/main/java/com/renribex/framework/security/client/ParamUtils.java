/*
 * Validates single console inputs for the security client: node numbers, IP addresses, key
 * indexes, keys, ports and several one-character choices. Each check prints a prompt explaining
 * the error and returns false, or returns true with no output, so a caller can loop until the
 * input passes. Every check first calls a method on its input, so null throws
 * NullPointerException.
 */
package com.renribex.framework.security.client;

public class ParamUtils {

	/**
	 * 节点编号检查
	 */
	public static boolean isNodeID(String input) {
		// Only the length is tested: any nine characters, digits or not, pass.
		if (input.length() != 9) {
			System.out.println("错误的节点编号长度：" + input.length() + "\r\n请重新输入:");
			return false;
		}
		return true;
	}

	/**
	 * IP 地址检查
	 */
	public static boolean isIP(String input) {
		if (input.length() > 15) {
			System.out.println("错误的IP地址长度。Err：> 15");
			return false;
		}
		// \x2e is the regex escape for a literal dot.
		String[] str = input.trim().split("\\x2e");
		int number[] = new int[4];
		if (str.length == 4) {
			try {
				for (int i = 0; i < 4; i++) {
					number[i] = Integer.parseInt(str[i]);
					if ((number[i] > 255) || (number[i] < 0)) {
						System.out.println("无效IP地址，请重新输入!");
						return false;
					}
				}
			} catch (Exception ex) {
				System.out.println("无效IP地址，请重新输入!");
				return false;
			}
			return true;
		} else {
			System.out.println("无效IP地址，请重新输入!");
			return false;
		}
	}

	/**
	 * 机构密钥索引检查
	 */
	public static boolean isNodeOrgID(String input) {
		// Exactly four characters; the content is not checked.
		if (input.length() != 4) {
			System.out.println("错误的机构密钥索引长度。Err：<> 4\r\n请重新输入:");
			return false;
		}
		return true;
	}

	/**
	 * 中心节点标记检查
	 */
	public static boolean isNodeAttr(String input) {
		if (!input.equalsIgnoreCase("y") && !input.equalsIgnoreCase("n")) {
			System.out.println("错误的节点类型。(Y=中心节点/N=非中心节点)\r\n请重新输入:");
			return false;
		}
		return true;
	}

	/**
	 * 密钥检查
	 */
	public static boolean isKey(String input) {
		// Upper-casing doesn't change the hex test, since parseInt with radix 16 accepts either
		// case.
		input = input.toUpperCase();
		// Eight hex characters form four pairs for hexstr2ByteArr, e.g. 12AB34CD.
		if (input.length() != 8) {
			System.out.println("错误的密钥长度。Err：<> 8\r\n请重新输入:");
			return false;
		}

		return hexstr2ByteArr(input);
	}

	public static boolean isNodePort(String input) {
		// At most five characters keeps any digit string within int range, so a
		// NumberFormatException below means non-numeric text.
		if (input.length() > 5 || input.length() <= 0) {
			System.out.println("无效的端口号！ >999999\r\n请重新输入:");
			return false;
		}
		try {
			int port = Integer.parseInt(input);
			// Ports below 1024 are refused along with those above 65535; e.g. 80 and 70000 fail,
			// 8080 passes.
			if (port > 65535 || port < 1024) {
				System.out
						.println("错误的端口号.(建议选用的端口号范围为1024~65535)\r\n请重新输入:");
				return false;
			}
		} catch (NumberFormatException e) {
			System.out.println("错误的端口号！" + e.getMessage() + "\r\n请重新输入:");
			return false;
		}
		return true;
	}

	public static boolean isKeyType(String input) {
		// Accepts exactly "1", "2" or "3" with no trimming, so " 1" fails.
		if (!input.equals("1") && !input.equals("2") && !input.equals("3")) {
			System.out
					.println("错误的密钥类型。(1=基本密钥/2=pinKey/3=fldkey)\r\n请重新输入:");
			return false;
		}
		return true;
	}

	public static boolean isEnType(String input) {
		if (!input.equals("1") && !input.equals("2") && !input.equals("3")) {
			System.out
					.println("错误的加密类型。(1=基本密钥/2=pinKey/3=fldKey)\r\n请重新输入:");
			return false;
		}
		return true;
	}

	public static boolean isTranEnType(String input) {
		// Accepts exactly "0" or "1".
		if (!input.equals("0") && !input.equals("1")) {
			System.out.println("错误的传输加密类型。(1=基本加密方式/0=全0加密)\r\n请重新输入:");
			return false;
		}
		return true;
	}

	/**
	 * 功能:检查字符串是否每两位都是有效的十六进制字符
	 */
	public static boolean hexstr2ByteArr(String strIn) {
		// Steps through the string two characters at a time and parses each pair as hex; e.g. "1A"
		// gives 26, while "G1" throws and returns false.
		byte[] arrB = strIn.getBytes();
		int iLen = arrB.length;

		for (int i = 0; i < iLen; i = i + 2) {
			String strTmp = new String(strIn.getBytes(), i, 2);
			try {
				int j = Integer.parseInt(strTmp, 16);
				// parseInt with radix 16 accepts a leading minus sign, so a pair such as "-1"
				// parses to -1; this test rejects it.
				if (j < 0 || strTmp.endsWith("-") || strTmp.startsWith("-")) {
					System.out
							.println("\""
									+ strTmp
									+ "\"无效的密钥。（密钥必须是由8位十六进制字符组成,如:12345678或ABCDEF09）"
									+ "\r\n请重新输入:");
					return false;
				}
			} catch (Exception e) {
				System.out.println("\""
						+ strTmp
						+ "\"无效的密钥。（密钥必须是由8位十六进制字符组成,如:12345678或ABCDEF09）"
						+ "\r\n请重新输入:");

				return false;
			}
		}
		return true;
	}

	public static boolean isConfirm(String input) {
		// Same Y/N test as isNodeAttr, with a message that does not ask for re-entry.
		if (!input.equalsIgnoreCase("y") && !input.equalsIgnoreCase("n")) {
			System.out.println("错误的输入类型。(Y=确认(是)/N=取消(否))");
			return false;
		}
		return true;
	}
}
