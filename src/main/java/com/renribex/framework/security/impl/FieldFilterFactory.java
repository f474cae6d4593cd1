/*
 * Lazily creates a JNBFieldFilter on the first getInstance call and hands that same instance to
 * later callers.
 */
package com.renribex.framework.security.impl;

public class FieldFilterFactory 
{
	//---------private member variables-----------------------
	private static IFieldFilter instance = null;
	//---------------------------------------------------------
	
	public final static IFieldFilter getInstance()
	{
	 if(instance == null)
	  instance = new JNBFieldFilter();
	 return instance;
	}
}
