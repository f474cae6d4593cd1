/*
 * Builds typed Field objects from text for the CDC system. Each factory wraps a FieldAttr in a
 * Field and, where a type applies, parses the text according to the FieldType's name. Length and
 * parse failures are logged and reported by returning null rather than throwing.
 */
package com.renribex.framework.utils.compositedatatools;

import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.renribex.framework.controller.dispatcher.DataDispatcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Description: 这个类是在CDC系统中处理Field类型用的工具类</p>
 */
public class FieldTools {
    /**
     * Entries are logged under the DataDispatcher category, not this class's.
     */
    private static Log log=LogFactory.getLog(DataDispatcher.class);

    /**
     * 这个方法是在CDC系统中生成long、float或double类型的Field
     *
     * @param sc
     *            输入数据的字符串
     * @param ft
     *            数值类型设置
     * @param len
     * @param scale
     * @return 根据输入的字符串、预先定义类型和场的最大长度等属性生成Field
     */
    public static Field createLongField(String sc, FieldType ft, int len,
        int scale) {

        // This check is outside the try, so a null sc throws NullPointerException instead of
        // returning null; "12345678" with len 18 passes.
        if (sc.length() > len) {
            if (log.isErrorEnabled())
                log.error("输入字符串长度超过最大限制！");
            return null;
        }
        FieldAttr fa = new FieldAttr(ft, len,scale);
        Field f = new Field(fa);

        String type = ft.getName();
        try {
            if (type.equals("long")) {
                long st = Long.parseLong(sc);
                f.setValue(st);
            } else if (type.equals("float")) {
                float st = Float.parseFloat(sc);
                f.setValue(st);
            } else if (type.equals("double")) {
                double st = Double.parseDouble(sc);
                f.setValue(st);
            } else {
                if (log.isErrorEnabled())
                    log.error("定义Field类型有误！");
            }
            return f;
        } catch (Exception e) {
            // Any parse failure, e.g. "12a" for type "long", is logged and returns null.
            if (log.isErrorEnabled())
                log.error("输入类型跟预定义类型不符！");
            return null;
        }
    }

 /**
     * 这个方法是在CDC系统中生成整数的Field
     *
     * @param sc
     *            输入数据的字符串
     * @param ft
     *            整数类型设置
     * @param len
     * @return 根据输入的字符串、预先定义类型和场的最大长度等属性生成Field
     */
    public static Field createIntField(String sc, FieldType ft, int len) {

            // Here the Field is built before the length check, unlike createLongField.
            FieldAttr fa = new FieldAttr(ft, len);
            Field f = new Field(fa);
            if (sc.length() > len) {
                if (log.isErrorEnabled())
                    log.error("输入字符串长度超过最大限制！");
                return null;
            }
            String type = ft.getName();
            try {
                // int24 and short are parsed with Integer.parseInt, so the int range applies and
                // "40000" is accepted for short; byte uses Byte.parseByte, where "200" throws and
                // yields null.
                if (type.equals("int") || type.equals("int24") ||type.equals("short")) {
                    int st = Integer.parseInt(sc);
                    f.setValue(st);
                } else if (type.equals("byte")) {
                    byte st = Byte.parseByte(sc);
                    f.setValue(st);
                } else {
                    if (log.isErrorEnabled())
                        log.error("定义Field类型有误！");
                }
                return f;
            } catch (Exception e) {
                if (log.isErrorEnabled())
                    log.error("输入类型跟预定义类型不符！");
                return null;
            }
    }


 /**
     * 这个方法是在CDC系统中生成字符串类型的Field，长度取输入字符串的长度
     *
     * @param sc
     *            输入数据的字符串
     * @return 根据输入的字符串生成Field
     */
    public static Field createStringField(String sc) {
        FieldAttr fa;
        Field f;
        try {
            // sc.length() sits inside the try, so a null sc is caught and returns null under the
            // length message. The field length is always the text's own length.
            int len = sc.length();

            fa = new FieldAttr(FieldType.FIELD_STRING, len);
            f = new Field(fa);
            f.setValue(sc);
            return f;
        } catch (Exception ee) {
            if (log.isErrorEnabled())
                log.error("输入字符串长度超过最大限制！");
            return null;
        }
    }

}
