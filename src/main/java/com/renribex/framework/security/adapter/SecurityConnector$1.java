package com.renribex.framework.security.adapter;

/**
 * Declares an empty package-private class with no members or behavior.
 */
class SecurityConnector$1 {}
