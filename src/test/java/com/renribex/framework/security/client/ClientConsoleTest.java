/*
 * Runs ClientConsole as its own JVM with -Dmark=true and a reader thread appending all its output
 * to screen, a StringBuffer because two threads use it. type writes one line, then waits up to ten
 * seconds for the expected text to appear after the point screen had reached, so text printed
 * earlier cannot satisfy the wait. The test checks that help lists CreateNode and SendNode but not
 * RequestKey, that an unknown command is refused, and that exit answered with y ends the process
 * with status 0.
 */
package com.renribex.framework.security.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The console as a user runs it: its own process, one line typed at each prompt. */
public class ClientConsoleTest {

	private final StringBuffer screen = new StringBuffer();

	private void waitFor(String text, int from) throws InterruptedException {
		for (int i = 0; i < 100 && screen.indexOf(text, from) < 0; i++) {
			Thread.sleep(100);
		}
		assertTrue("no '" + text + "' in:\n" + screen, screen.indexOf(text, from) >= 0);
	}

	private void type(OutputStream in, String line, String expect) throws Exception {
		int from = screen.length();
		in.write((line + "\n").getBytes());
		in.flush();
		waitFor(expect, from);
	}

	@Test
	public void centralConsoleListsItsCommandsRefusesUnknownOnesAndExits() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Dmark=true",
				ClientConsole.class.getName()).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (InputStream out = p.getInputStream()) {
				byte[] b = new byte[4096];
				for (int n; (n = out.read(b)) > 0;) {
					screen.append(new String(b, 0, n, Charset.defaultCharset()));
				}
			} catch (Exception e) {
				// the process ended
			}
		});
		reader.start();
		try {
			// The prompt on screen is SC_Client:\> and the Java literal doubles the backslash.
			waitFor("SC_Client:\\>", 0);
			OutputStream in = p.getOutputStream();
			type(in, "help", "SC_Client:\\>");
			assertTrue(screen.toString(), screen.indexOf("CreateNode") > 0 && screen.indexOf("SendNode") > 0);
			assertFalse(screen.toString(), screen.toString().contains("RequestKey"));
			type(in, "Foo", "系统不能识别'Foo'命令");
			type(in, "exit", "确定退出控制台吗(Y/N)?");
			in.write("y\n".getBytes());
			in.flush();
			assertTrue(p.waitFor(10, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
		} finally {
			// Kills the console process when any wait or assertion fails before it exits.
			p.destroyForcibly();
		}
	}
}
