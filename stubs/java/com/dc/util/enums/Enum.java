// Stand-in for the platform's type-safe enum base: named constants registered per class in declaration order.
package com.dc.util.enums;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each concrete class has its own registry, so two classes may both define a constant named
 * "FieldType". Constants are compared by identity.
 */
public abstract class Enum implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Class to its constants, name to instance, in the order the constructors ran.
	 */
	private static final Map registry = new HashMap();

	private final String name;

	protected Enum(String name) {
		this.name = name;
		synchronized (registry) {
			Map constants = (Map) registry.get(getClass());
			if (constants == null) {
				constants = new LinkedHashMap();
				registry.put(getClass(), constants);
			}
			constants.put(name, this);
		}
	}

	public final String getName() {
		return name;
	}

	/**
	 * The constant of enumClass with this name, or null.
	 */
	protected static Enum getEnum(Class enumClass, String name) {
		return (Enum) constants(enumClass).get(name);
	}

	/**
	 * Name to constant, in declaration order; read-only.
	 */
	protected static Map getEnumMap(Class enumClass) {
		return Collections.unmodifiableMap(constants(enumClass));
	}

	/**
	 * The constants in declaration order; read-only.
	 */
	protected static List getEnumList(Class enumClass) {
		return Collections.unmodifiableList(new ArrayList(constants(enumClass).values()));
	}

	protected static Iterator iterator(Class enumClass) {
		return getEnumList(enumClass).iterator();
	}

	private static Map constants(Class enumClass) {
		synchronized (registry) {
			Map constants = (Map) registry.get(enumClass);
			return constants == null ? Collections.EMPTY_MAP : constants;
		}
	}

	public final boolean equals(Object other) {
		return this == other;
	}

	public final int hashCode() {
		return super.hashCode();
	}

	public String toString() {
		return name;
	}

	/**
	 * A deserialized constant is replaced by the registered one, so identity checks still hold.
	 */
	protected Object readResolve() throws ObjectStreamException {
		Enum registered = getEnum(getClass(), name);
		return registered == null ? this : registered;
	}
}
