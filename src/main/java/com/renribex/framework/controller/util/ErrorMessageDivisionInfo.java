package com.renribex.framework.controller.util;

import com.dc.eai.data.CompositeData;

/**
 * @description 错误信息分发结构
 */
public class ErrorMessageDivisionInfo {
    // 组包后的错误信息消息结构

    private CompositeData divideAfterMsg;

    // 错误信息
    private String errorMsg;

    public ErrorMessageDivisionInfo() {

    }

    /**
     * @return the divideAfterMsg
     */
    public CompositeData getDivideAfterMsg() {
        return divideAfterMsg;
    }

    /**
     * @param divideAfterMsg
     *            the divideAfterMsg to set
     */
    public void setDivideAfterMsg(CompositeData divideAfterMsg) {
        this.divideAfterMsg = divideAfterMsg;
    }

    /**
     * @return the errorMsg
     */
    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * @param errorMsg
     *            the errorMsg to set
     */
    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

}
