/*
 * Ignores its input and returns a fixed error-message array: one struct with five empty string
 * fields. CompositeDataToXML renders this as its errormsg array when the settings name this class
 * under ErrorMessageDivision.
 */
package com.renribex.framework.controller.util;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;

/**
 * @description 应用平台错误信息分发实现，创建有实现的对象
 */
public class ErrorMessageDivisionImp implements ErrorMessageDivision {

    /**
     * @description 生成只含一条错误信息结构的数组，msg、code、method、detail、level均为空串
     * @param data
     * @return Array
     */
    public Array divideErrorMessage(CompositeData data) {
        Array array = new Array();
        CompositeData cd = new CompositeData();
        // Each name gets its own new string Field of length 10, set to the empty string before it
        // is added.
        Field field = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        field.setValue("");
        cd.addField("msg", field);
        field = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        field.setValue("");
        cd.addField("code", field);
        field = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        field.setValue("");
        cd.addField("method", field);
        field = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        field.setValue("");
        cd.addField("detail", field);
        field = new Field(new FieldAttr(FieldType.FIELD_STRING, 10));
        field.setValue("");
        cd.addField("level", field);
        array.addStruct(cd);
        return array;
    }
}
