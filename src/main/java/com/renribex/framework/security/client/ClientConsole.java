/*
 * Runs an interactive console that reads command names from standard input, turns each into a
 * request string through SCCommand and sends it to a server, printing the reply. main drives the
 * loop: checkCommand and commandMap validate and number the input, sendCommand builds the request
 * for that number, testSingle frames it with a ten-digit length prefix and formats the answer, and
 * sendMsg performs the exchange through SocketChannel. The mark system property decides which
 * commands exist, and commandMap and commandDesc apply the same filter so help text matches the
 * accepted commands. Host and port start from static defaults that the host and port system
 * properties override on each send.
 */
package com.renribex.framework.security.client;

import com.dc.eai.config.AdapterConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClientConsole {
	private static Log log = LogFactory.getLog(ClientConsole.class);
	/**
	 * Last trimmed input line, written and read only by main.
	 */
	private static String command = "";
	private static String port = "7900";
	private static String host = "127.0.0.1";
	private static String dispatcher = "normal-dispatcher";

	// 通过命令顺序生成命令表
	public static Map commandMap() {
		Map cmdList = new HashMap();
		cmdList.put("AutoMK", "1");
		cmdList.put("HandMK", "2");
		cmdList.put("CreateNode", "3");
		cmdList.put("SelectNode", "4");
		cmdList.put("DeleteNode", "5");
		cmdList.put("SendNode", "6");
		cmdList.put("GetCheckValue", "7");
		cmdList.put("RequestKey", "8");
		cmdList.put("help", "9");
		cmdList.put("exit", "10");
		String mark = System.getProperty("mark");
		if(mark==null || "".equals(mark))
			mark = "false";
		
		if(mark.equalsIgnoreCase("true"))
			cmdList.remove("RequestKey");
		else
		{
			cmdList.remove("CreateNode");
			cmdList.remove("SendNode");
			cmdList.remove("DeleteNode");
			cmdList.remove("SelectNode");
		}			

		return cmdList;
	}

	// 向服务器发送安全请求报文
	public static void testSingle(String msgname) {
		if (msgname.equals("help")) {
			System.out.println("命令列表");
			printHelp();
		} else {
			// Frame is the byte length of msgname in the platform charset, zero-padded to ten
			// digits, then the message; e.g. a 12-byte request becomes "0000000012" followed by
			// the request.
			byte[] input = msgname.getBytes();
			int len = input.length;
			String blen = String.valueOf(len);
			while (blen.length() < 10)
				blen = "0" + blen;
			input = (blen + new String(input)).getBytes();
			if (log.isDebugEnabled()) {
				log.debug("报文开始发送");
			}
			String result = sendMsg(input);

			// 如果是Security03，规范显示返回的节点信息
			if (msgname.startsWith("Security03")) {
				String keyMsg = result.substring(0, 32);
				String nodeip = result.substring(32, 47);
				String nodeattr = result.substring(47, 48);
				String nodemark = result.substring(48);
				if (nodeattr.equalsIgnoreCase("1")) {
					nodeattr = "是";
					keyMsg += "\r\n节   点  IP: " + nodeip + "\r\n是否中心节点: "
							+ nodeattr + "\r\n描        述: " + nodemark;
				} else if (nodeattr.equalsIgnoreCase("0")) {
					nodeattr = "否";
					keyMsg += "\r\n节   点  IP: " + nodeip + "\r\n是否中心节点: "
							+ nodeattr + "\r\n描        述: " + nodemark;
				} else {
					// Any other flag value prints only the key message, without node details.
					nodeattr = "";
				}
				System.out.println(keyMsg);
			} else {
				System.out.println(result);
			}
		}
	}

	private static String sendMsg(byte[] req) {
		// Set properties overwrite the static fields, so the values persist for later calls even
		// if the property is cleared afterwards.
		String porti = System.getProperty("port");
		if (porti != null) {
			port = porti;
		}
		String hosti = System.getProperty("host");
		if (hosti != null) {
			host = hosti;
		}
		AdapterConfig config = new AdapterConfig();
		config.setAttribute("address", host);
		config.setAttribute("commport", port);
		config.setAttribute("timeout", "300000");
		config.setAttribute("dispatcher", dispatcher);
		config.setAttribute("maxbytes", "20480");
		config.setAttribute("mode", "0");
		config.setAttribute("endmode", "0");
		config.setAttribute("prelength", "2");
		config.setAttribute("includepre", "0");
		config.setAttribute("includelength", "0");

		SocketChannel sc = new SocketChannel(req, config);
		byte[] resp = (byte[]) sc.doComm(req);

		ArrayList arrayList = new ArrayList();
		int i;
		// The reply is cut at its first zero byte, dropping any zero padding and what follows; the
		// bytes before it are decoded with the platform charset.
		for (i = 0; i < resp.length; i++) {
			if (resp[i] == 0)
				break;
			arrayList.add(new Integer(resp[i]));
		}
		byte[] buf = new byte[i];
		for (int index = 0; index < arrayList.size(); index++) {
			buf[index] = ((Integer) arrayList.get(index)).byteValue();
		}
		return new String(buf);
	}

	public static void main(String[] args) {
		BufferedReader stdIn = new BufferedReader(new InputStreamReader(
				System.in));
		String cmd = null;
		// The loop ends when readLine yields null or when exit is confirmed inside sendCommand.
		while (true) {
			try {
				System.out.print("\r\nSC_Client:\\>");
				cmd = stdIn.readLine();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (cmd == null)
				return;
			command = cmd.trim();
			if (command == null || command.trim().equals(""))
				continue;
			if (checkCommand(command)) {
				// checkCommand has just confirmed the key, so the lookup is non-null and parses;
				// names are case-sensitive, so "Help" is reported as unknown.
				int idcmd = Integer.parseInt(String.valueOf(commandMap().get(
						command)));
				String outStr = sendCommand(idcmd);
				// An empty result, as exit gives when it is cancelled, sends nothing.
				if (!"".equals(outStr))
					testSingle(outStr);
			} else
				System.out.println(noCommandErr(command));

		}
	}

	/**
	 * Cases 1-9 build a request; 10 handles exit locally and returns an empty string.
	 */
	private static String sendCommand(int cmdId) {
		StringBuffer buf = new StringBuffer();

		switch (cmdId) {
		case 1:
			buf.append(SCCommand.autoMK());
			break;
		case 2:
			buf.append(SCCommand.handMK());
			break;
		case 3:
			buf.append(SCCommand.saveNode());
			break;
		case 4:
			buf.append(SCCommand.selectNode());
			break;
		case 5:
			buf.append(SCCommand.deleteNode());
			break;
		case 6:
			buf.append(SCCommand.sendNode());
			break;
		case 7:
			buf.append(SCCommand.getCheckValue());
			break;
		case 8:
			buf.append(SCCommand.requestKey());
			break;
		case 9:
			buf.append(SCCommand.help());
			break;
		case 10:				
			System.out.println("确定退出控制台吗(Y/N)?");
			BufferedReader stdIn = new BufferedReader(new InputStreamReader(
					System.in));
			try {
				// Anything but y (case ignored) cancels; end of input counts as confirmation and
				// exits.
				String cmd = stdIn.readLine();
				if (cmd == null || cmd.trim().equalsIgnoreCase("y"))
					System.exit(0);
			} catch (IOException e1) {
				e1.printStackTrace();
			}																

			
			break;

		default:
			break;
		}
		return buf.toString();
	}

	private static String noCommandErr(String cmd) {
		StringBuffer buf = new StringBuffer();
		buf.append("*********************************\r\n");
		buf.append("***   系统不能识别'" + cmd + "'命令   ***\r\n");
		buf.append("***     使用help查看命令列表     ***\r\n");
		buf.append("*********************************\r\n");
		return buf.toString();
	}

	public static boolean checkCommand(String cmd) {
		// Uses the filtered map, so a command hidden by the mark property is rejected as unknown.
		Map list = commandMap();
		return list.containsKey(cmd);
	}

	public static void printHelp() {
		// Numbering follows HashMap iteration order, so it need not match the ids in commandMap.
		Object[] commands = (commandMap().keySet()).toArray();
		for (int i = 0; i < commands.length; i++) {
			System.out.println("命令" + (i + 1) + "--------" + commands[i] + "--------");
			System.out.println("+  " + commandDesc().get(commands[i]));
			System.out.println("+--------------------------------");
			System.out.println("");
		}
	}

	/**
	 * Must apply the same mark filter as commandMap; printHelp iterates commandMap keys, and a key
	 * missing here would print "null" as its description.
	 */
	public static Map commandDesc() {
		Map cmdList = new HashMap();
		cmdList.put("AutoMK", "自动生成主密钥");
		cmdList.put("HandMK", "手动生成主密钥");
		cmdList.put("CreateNode", "保存节点信息");
		cmdList.put("SelectNode", "查询节点信息");
		cmdList.put("DeleteNode", "删除节点信息");
		cmdList.put("SendNode", "下发节点信息");
		cmdList.put("GetCheckValue", "查看密钥CV值");
		cmdList.put("RequestKey", "请求生成密钥");
		cmdList.put("help", "帮助");
		cmdList.put("exit", "退出控制台");
		String mark = System.getProperty("mark");
		if(mark==null || "".equals(mark))
			mark = "false";
		
		if(mark.equalsIgnoreCase("true"))
			cmdList.remove("RequestKey");
		else
		{
			cmdList.remove("CreateNode");
			cmdList.remove("SendNode");
			cmdList.remove("DeleteNode");
			cmdList.remove("SelectNode");
		}		

		return cmdList;
	}
}
