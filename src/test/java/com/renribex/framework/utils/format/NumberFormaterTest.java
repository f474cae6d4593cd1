package com.renribex.framework.utils.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Locale;

import org.junit.Test;

public class NumberFormaterTest {

	@Test
	public void formatsWithoutExponentAndPadsWholeNumbers() {
		NumberFormater nf = new NumberFormater();
		assertEquals("12345678.000", nf.execute(Double.valueOf(12345678.0), 18, 3));
		assertEquals("999999999999999.9", nf.execute(Double.valueOf(9.999999999999999E14), 17, 1));
		assertEquals("9999999", nf.execute(Float.valueOf(9.999999E06f), 7, 0));
		assertEquals("3.14", nf.execute(Double.valueOf(3.14159), 10, 2));
		assertEquals("", nf.execute("not a number", 10, 2));
	}

	@Test
	public void fractionsKeepTheirPointUnderACommaLocale() {
		Locale old = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("1.5", new NumberFormater().execute(Double.valueOf(1.5), 10, 2));
		} finally {
			Locale.setDefault(old);
		}
	}

	@Test
	public void mainPrintsTheThreeFormattedNumbers() {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			NumberFormater.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String out = buf.toString();
		assertTrue(out, out.contains("====field---after--------12345678.000"));
		assertTrue(out, out.contains("\n999999999999999.9"));
		assertTrue(out, out.contains("\n9999999" + System.lineSeparator()));
	}
}
