package com.renribex.framework.controller.util;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;

/**
 * @description 错误信息分发对象
 */
public interface ErrorMessageDivision {

    /**
     * 
     * description: 错误信息分发
     * 
     * @param data
     * @return Array
     */
    public Array divideErrorMessage(CompositeData data);
}
