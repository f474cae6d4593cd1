package com.renribex.framework.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dc.eai.server.NodeServer;
import com.renribex.framework.security.client.SCCommand;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Node management between a central node (org 0001, in this JVM) and a branch node (org 0002, its
 * own JVM from home/branch, its security-tcp-adapter pointed at the central), run through the
 * console in the order a user runs the commands: each test goes on from the state the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NodeManagementTest {

	private static final String CENTRAL_ID = "000100011", BRANCH_ID = "000200020";

	/** What the branch's GetKeyStore logs when it has reloaded the node list, and the local node. */
	private static final String NODES_LOADED = "获取节点IP以及机构密钥索引&节点ID对应列表结束", LOCAL_LOADED = "从数据库获取本地机构号结束";

	private static NodeServer central;
	private static Process branch;
	private static int centralPort, branchPort;
	private static String centralDb, branchDb;
	private static File branchLog;

	@BeforeClass
	public static void startNodes() throws Exception {
		centralPort = NodeTestSupport.freePort();
		centralDb = NodeTestSupport.newDatabase();
		central = NodeTestSupport.startNode("central", centralPort, centralDb);
		// the first passes of GetKeyStore load what there is; a command's change must set a flag again
		waitFor("GetKeyStore did not settle", () -> !KeyStoreFactory.getKeyUpdated()
				&& !KeyStoreFactory.getNodeUpdated() && !KeyStoreFactory.getSysUpdated());
		branchPort = NodeTestSupport.freePort();
		// AUTO_SERVER lets this JVM read the database the branch process holds open
		branchDb = NodeTestSupport.newDatabase() + ";AUTO_SERVER=TRUE";
		branchLog = File.createTempFile("branch-node", ".log");
		startBranch();
	}

	@AfterClass
	public static void stopNodes() throws Exception {
		if (branch != null) {
			branch.destroy();
			branch.waitFor();
		}
		central.stop();
	}

	/** The branch node as its own process, with GetKeyStore's reloads in its log. */
	private static void startBranch() throws Exception {
		File logConfig = File.createTempFile("branch-log4j", ".properties");
		Files.write(logConfig.toPath(), Arrays.asList("log4j.rootLogger=INFO, console",
				"log4j.logger." + GetKeyStore.class.getName() + "=DEBUG",
				"log4j.appender.console=org.apache.log4j.ConsoleAppender",
				"log4j.appender.console.layout=org.apache.log4j.PatternLayout",
				"log4j.appender.console.layout.ConversionPattern=%p [%t] %c{1} - %m%n"));
		branch = NodeTestSupport.startBranchProcess(branchPort, centralPort, branchDb, branchLog,
				"-Dlog4j.configuration=" + logConfig.toURI());
		// the first passes of its GetKeyStore load what there is
		waitFor("branch GetKeyStore did not start", () -> inBranchLog(LOCAL_LOADED) == 1);
	}

	/** How often the branch has logged the line. */
	private static int inBranchLog(String line) {
		try {
			String log = new String(Files.readAllBytes(branchLog.toPath()), Charset.defaultCharset());
			return log.split(line, -1).length - 1;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void waitFor(String message, BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(message, condition.getAsBoolean());
	}

	private static String onCentral(String answers, Callable<String> command) throws Exception {
		return NodeTestSupport.console(centralPort, answers, command);
	}

	private static String onBranch(String answers, Callable<String> command) throws Exception {
		return NodeTestSupport.console(branchPort, answers, command);
	}

	private static String createNode(String org, int port, String isCentral) throws Exception {
		return onCentral(org + "\n127.0.0.1\n" + port + "\n" + isCentral + "\n描述" + org + "\n", SCCommand::saveNode);
	}

	/** The 4 characters GetCheckValue prints at the end of its reply. */
	private static String checkValue(int port, String org, int keyType) throws Exception {
		String out = NodeTestSupport.console(port, org + "\n" + keyType + "\n", SCCommand::getCheckValue).trim();
		assertTrue(out, out.contains("CheckValue"));
		return out.substring(out.length() - 4);
	}

	private static List<String> keys(String db, String keyType) throws Exception {
		return NodeTestSupport.rows(db, "SELECT KeySign, KeyValue FROM key_info WHERE NodeID = '" + BRANCH_ID
				+ "' AND KeyType = '" + keyType + "' ORDER BY KeySign");
	}

	@Test
	public void test1_createNodeNumbersNodesAndRefusesDuplicates() throws Exception {
		// node id: org + 4-digit sequence + attribute (1 central)
		assertTrue(createNode("0001", centralPort, "Y").contains("生成节点编号为:        " + CENTRAL_ID));
		assertTrue(createNode("0002", branchPort, "N").contains(BRANCH_ID));
		assertTrue(createNode("0002", branchPort + 1, "N").contains("该机构的节点信息已经存在"));
		assertTrue(createNode("0003", branchPort + 1, "Y").contains("中心节点已经存在！"));
		assertTrue(createNode("0004", branchPort, "N").contains("该IP下此端口已被占用"));
		// a refused node takes no number; IP and port are stored at their full widths
		assertEquals(Arrays.asList("0002"),
				NodeTestSupport.rows(centralDb, "SELECT ParaValue FROM para_info WHERE ParaType = 'maxNodeID'"));
		assertEquals(Arrays.asList(BRANCH_ID + "|127.0.0.1      |" + branchPort + "|0|0"), NodeTestSupport.rows(centralDb,
				"SELECT NodeID, NodeIP, NodePort, NodeAttr, status FROM node_info WHERE OrgID = '0002'"));
	}

	@Test
	public void test2_selectNodePrintsTheNodeOrSaysThereIsNone() throws Exception {
		String out = onCentral("0001\n", SCCommand::selectNode);
		assertTrue(out, out.contains(CENTRAL_ID + "\r\n节   点  IP: 127.0.0.1      \r\n是否中心节点: 是\r\n描        述: 描述0001"));
		out = onCentral("0002\n", SCCommand::selectNode);
		assertTrue(out, out.contains(BRANCH_ID + "\r\n节   点  IP: 127.0.0.1      \r\n是否中心节点: 否"));
		out = onCentral("0009\n", SCCommand::selectNode);
		assertTrue(out, out.startsWith("请输入要查询节点的机构密钥索引:") && out.contains("数据库中没有相应的节点信息"));
	}

	@Test
	public void test3_sendNodeReachesTheBranchByTheIpAndPortAtItsEnd() throws Exception {
		// the branch listens on a port of its own: only the message's routing gets it there
		String out = onCentral("0002\n", SCCommand::sendNode);
		assertTrue(out, out.contains(BRANCH_ID + "节点已成功保存节点信息:" + BRANCH_ID));
		assertEquals(Arrays.asList(BRANCH_ID + "|0002|127.0.0.1      |" + branchPort + "|0|描述0002"),
				NodeTestSupport.rows(branchDb, "SELECT NodeID, OrgID, NodeIP, NodePort, NodeAttr, TRIM(Remark) FROM node_info"));
		assertEquals(Arrays.asList(BRANCH_ID),
				NodeTestSupport.rows(branchDb, "SELECT ParaValue FROM para_info WHERE ParaType = 'localNodeId'"));
		assertTrue(onCentral("0001\n", SCCommand::sendNode).contains("非法操作:不能对中心节点执行下发操作!"));
	}

	@Test
	public void test4_getKeyStoreReloadsNodesAndTheLocalNodeOnBothNodes() throws Exception {
		waitFor("central local node not reloaded", () -> "0001".equals(KeyStoreFactory.getLocalNodeID()));
		assertTrue(KeyStoreFactory.getisCentral());
		assertEquals(BRANCH_ID, KeyStoreFactory.getorg2node().get("0002"));
		assertEquals(CENTRAL_ID, KeyStoreFactory.getorg2node().get("0001"));
		// the branch loaded its (empty) node list and local node at start, and again after SendNode
		waitFor("branch did not reload", () -> inBranchLog(NODES_LOADED) == 2 && inBranchLog(LOCAL_LOADED) == 2);
	}

	@Test
	public void test5_requestKeyStoresTheBasicAndWorkingKeysOnBothNodes() throws Exception {
		assertTrue(onBranch("Y\n1\n0\n", SCCommand::requestKey).contains("本地主密钥状态不正常"));
		assertTrue(onCentral("0002\n1\n", SCCommand::getCheckValue).contains("无法得到主密钥"));
		assertTrue(onCentral("Y\n", SCCommand::autoMK).contains("成功生成主密钥"));
		assertTrue(onCentral("0002\n1\n", SCCommand::getCheckValue).contains("无法得到该节点的基本密钥"));
		assertTrue(onBranch("Y\n12345678\n12345678\nABCDEF09\nABCDEF09\n", SCCommand::handMK).contains("12345678ABCDEF09"));
		assertTrue(onBranch("Y\n2\n", SCCommand::requestKey).contains("本地基本密钥状态不正常"));

		assertTrue(onBranch("Y\n1\n0\n", SCCommand::requestKey).contains("申请密钥并存储成功"));
		List<String> firstCentral = keys(centralDb, "1"), firstBranch = keys(branchDb, "1");
		assertEquals(1, firstCentral.size());
		assertEquals(1, firstBranch.size());
		assertTrue(onCentral("0002\n2\n", SCCommand::getCheckValue).contains("无法得到该节点的该类型密钥"));
		// a second basic key comes encrypted under the first; the first goes to history on both nodes
		assertTrue(onBranch("Y\n1\n1\n", SCCommand::requestKey).contains("申请密钥并存储成功"));
		assertEquals("1|" + firstCentral.get(0).substring(2), keys(centralDb, "1").get(1));
		assertEquals("1|" + firstBranch.get(0).substring(2), keys(branchDb, "1").get(1));
		assertTrue(onBranch("Y\n2\n", SCCommand::requestKey).contains("申请密钥并存储成功"));
		assertTrue(onBranch("Y\n3\n", SCCommand::requestKey).contains("申请密钥并存储成功"));
		assertEquals(2, keys(branchDb, "1").size());
		assertEquals(Arrays.asList(1, 1, 1, 1), Arrays.asList(keys(centralDb, "2").size(), keys(branchDb, "2").size(),
				keys(centralDb, "3").size(), keys(branchDb, "3").size()));
	}

	@Test
	public void test6_checkValuesAreEqualOnBothNodesAndDifferPerKey() throws Exception {
		String[] values = new String[3];
		for (int type = 1; type <= 3; type++) {
			values[type - 1] = checkValue(centralPort, "0002", type);
			assertTrue(values[type - 1], values[type - 1].matches("[0-9A-F]{4}"));
			assertEquals("key type " + type, values[type - 1], checkValue(branchPort, "0002", type));
		}
		assertNotEquals(values[0], values[1]);
		assertNotEquals(values[1], values[2]);
		assertNotEquals(values[0], values[2]);
		String out = NodeTestSupport.console(centralPort, "0001\n1\n", SCCommand::getCheckValue);
		assertTrue(out, out.contains("请输入分行机构号查询checkValue"));
	}

	@Test
	public void test6b_aRenewedWorkingKeyMovesToHistoryAndChangesTheCheckValue() throws Exception {
		String before = checkValue(centralPort, "0002", 2), current = keys(centralDb, "2").get(0);
		assertTrue(onBranch("Y\n2\n", SCCommand::requestKey).contains("申请密钥并存储成功"));
		// both nodes hold the working key as the central sent it, under the basic key
		List<String> renewed = keys(centralDb, "2");
		assertEquals(renewed, keys(branchDb, "2"));
		assertEquals(2, renewed.size());
		assertEquals("1|" + current.substring(2), renewed.get(1));
		String after = checkValue(centralPort, "0002", 2);
		assertNotEquals(before, after);
		assertEquals(after, checkValue(branchPort, "0002", 2));
	}

	@Test
	public void test7_deleteNodeAfterConfirmationOnly() throws Exception {
		// nothing is printed after the question: nothing was sent
		assertTrue(onCentral("N\n", SCCommand::deleteNode).trim().endsWith("(Y=是/N=否)"));
		assertEquals(Arrays.asList("0"), NodeTestSupport.rows(centralDb, "SELECT status FROM node_info WHERE OrgID = '0002'"));
		assertTrue(onCentral("Y\n0002\n", SCCommand::deleteNode).contains("删除节点完成"));
		assertEquals(Arrays.asList("1"), NodeTestSupport.rows(centralDb, "SELECT status FROM node_info WHERE OrgID = '0002'"));
		assertTrue(onCentral("0002\n", SCCommand::selectNode).contains("数据库中没有相应的节点信息"));
		assertTrue(onCentral("Y\n0002\n", SCCommand::deleteNode).contains("数据库中无此机构的节点信息!"));
	}

	@Test
	public void test7b_aKeyRequestForANodeTheCentralNoLongerKnowsIsRefused() throws Exception {
		waitFor("node map not reloaded", () -> !KeyStoreFactory.getorg2node().containsValue(BRANCH_ID));
		String out = onBranch("Y\n2\n", SCCommand::requestKey);
		assertTrue(out, out.contains("该节点信息不存在") && !out.contains("z该节点"));
	}

	@Test
	public void test7c_aDeletedOrgCreatedAgainGetsTheNextNumber() throws Exception {
		assertTrue(createNode("0002", branchPort, "N").contains("000200030"));
		assertEquals(Arrays.asList("000200030|0"), NodeTestSupport.rows(centralDb,
				"SELECT NodeID, status FROM node_info WHERE OrgID = '0002'"));
	}
}
