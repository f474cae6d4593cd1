// Stand-in for the platform's package mode registry: the converter for a package mode name.
package com.dc.eai.conv;

import com.dc.eai.conv.packconv.FixedLengthPackageConverter;
import com.dc.util.pack.ConvertException;

/**
 * Modes: "fixed" (fixed-length fields) and "standard" (the XML message).
 */
public class PackageModeFactory {

	private static final PackageModeFactory factory = new PackageModeFactory();

	private static final String STANDARD_CONVERTER = "com.dc.eai.conv.packconv.StandardPackageConverter";

	private PackageModeFactory() {
	}

	public static PackageModeFactory getFactory() {
		return factory;
	}

	/**
	 * A new converter for the mode.
	 * 
	 * @throws ConvertException when the mode is unknown or its converter cannot be made
	 */
	public PackageConverter getPackageMode(String mode) {
		if ("fixed".equals(mode))
			return new FixedLengthPackageConverter();
		if ("standard".equals(mode)) {
			try {
				return (PackageConverter) Class.forName(STANDARD_CONVERTER).getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				ConvertException ce = new ConvertException("package_mode_error");
				ce.addScene("mode", mode);
				ce.addScene("cause", e);
				throw ce;
			}
		}
		ConvertException ce = new ConvertException("package_mode_not_found");
		ce.addScene("mode", mode);
		throw ce;
	}
}
