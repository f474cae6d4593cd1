package com.renribex.framework.security.impl;

/**
 * Decides whether a field is passed through unchanged for a given service.
 */
public interface IFieldFilter 
{
    /**
     * Returns true when FieldName is configured to pass through untouched for svcinfo, given as
     * SERVICE_CODE.MESSAGE_TYPE.MESSAGE_CODE.
     */
    boolean contains(String FieldName, String svcinfo);
}
