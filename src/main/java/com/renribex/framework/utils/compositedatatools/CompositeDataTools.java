/*
 * Declares an empty public class with no fields or methods.
 */
package com.renribex.framework.utils.compositedatatools;

public class CompositeDataTools {
}
