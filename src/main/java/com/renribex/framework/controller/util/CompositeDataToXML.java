/*
 * Renders CompositeData trees as the dcfs XML reply. composToXMl picks a layout by type. creatPage
 * builds each page from its piece struct. creatPice writes a piece's body, scripts, status,
 * events, error messages and data. dataToxml, appendStruct, appendArray and appendField then walk
 * the data tree recursively. The fields order, judge and stepXML hold state shared by these calls
 * during one composToXMl run, so one instance carries one run at a time. setConfig has to run
 * before any output with error messages, because getComponent reads class names from the map it
 * stores.
 */
package com.renribex.framework.controller.util;

import com.dc.eai.data.Array;
import com.dc.eai.data.AtomData;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldType;
import com.renribex.framework.controller.exception.DispatcherException;
import com.renribex.framework.utils.format.NumberFormater;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CompositeDataToXML implements PackXMLAble {

    private static final Log log = LogFactory.getLog(CompositeDataToXML.class);

    /**
     * Names of pieces in the order they are written; null or empty means the piece struct's own
     * iteration order. It also steers child order inside structs whose name ends with pice.
     */
    private Array order;

    /**
     * Settings map stored by setConfig; getComponent reads class names from it by key.
     */
    private Map packConf;

    /**
     * True only while the last page of a templet run is built, so dataToxml inserts stepXML into
     * that page's data alone.
     */
    private boolean judge = false;

    /**
     * XML of the templetStep struct, built once per templet run by getStep; empty in the other
     * modes.
     */
    private String stepXML = "";

    /**
     * Read by specialWord; setConfig overrides this default from the isSpecialWord setting.
     */
    private boolean isSpecialWord = true;  // 是否转义xml特殊字符

    /**
     * Pairs of character and entity; & comes first so escaping never turns the & of an entity made
     * by a later pair into &amp;.
     */
    private static final String specialWords[][] = { { "&", "&amp;" }, { "<", "&lt;" },
                { ">", "&gt;" }, { "'", "&apos;" }, { "\"", "&quot;" } };

    private static final long serialVersionUID = 1L;

    public CompositeDataToXML() {
    }

    /**
     * Builds the whole reply for one call; type data, templet or any other value selects how data
     * is read.
     */
    public String composToXMl(CompositeData data, String type) {

        StringBuffer bf = new StringBuffer();

        bf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

        CompositeData rs = new CompositeData();
        // Reset per call, because judge and stepXML are fields and would otherwise carry over from
        // the previous run.
        judge = false;
        stepXML = "";

        /**
         * 判断type是否为请求的返回，为配置数据
         */
        if (type.equals("data")) {
            // The data mode skips the page layout and wraps the whole struct in one fixed page.
            return getDataStr(data, "CompositeData");
        }
        // Templet mode: data holds pages under keys 0 to size-1, each with its own order array; an
        // empty order is nulled so creatPage falls back to piece iteration order.
        if (type.equals("templet")) {
            order = null;
            bf.append("<dcfs>");

            // 判断组装流程数据XML，组装后从数据中去掉流程数据
            CompositeData templetStep = data.getStruct("templetStep");
            if (templetStep != null) {
                stepXML = getStep(templetStep);
                // Removed before the loop so data.size() counts pages only; this changes the
                // struct the caller passed in.
                data.removeObject("templetStep");
            }
            for (int i = 0; i < data.size(); i++) {
                rs = data.getStruct(String.valueOf(i));
                order = rs.getArray("order");
                if ((order.size()) == 0) {
                    order = null;
                }
                // Only the last page gets judge true, so the step XML is written once, into that
                // page.
                if (i == (data.size() - 1)) {
                    judge = true;
                    bf.append(creatPage(rs));
                } else {
                    judge = false;
                    bf.append(creatPage(rs));
                }
            }
            bf.append("</dcfs>");

            return bf.toString();
        }

        bf.append("<dcfs>");
        // Three or fewer entries are read as one page under the key page, with its order array
        // beside it; more entries are read as pages keyed 0, 1 and so on.
        if (data.size() <= 3) {
            rs = data.getStruct("page");
            order = data.getArray("order");
            bf.append(creatPage(rs));
        } else {
            for (int i = 0; i < data.size(); i++) {
                rs = data.getStruct(String.valueOf(i));
                bf.append(creatPage(rs));
            }
        }
        bf.append("</dcfs>");
        return bf.toString();
    }

    /**
     * 
     * <p>
     * 将组装流程数据转换成成xml
     * </p>
     * 
     * @param templetStep
     * @return
     * @see
     */
    private String getStep(CompositeData templetStep) {
        // Each child of templetStep is a named step struct; its fields are written through
        // getFieldStr inside a CompositeData element of the same name, all wrapped in one element
        // named templetStep.
        StringBuffer bf = new StringBuffer();
        bf.append("<CompositeData name=\"templetStep\">");
        Iterator it = templetStep.iterator();
        String name = "", fieldName = "";
        while (it.hasNext()) {
            name = it.next().toString();
            bf.append("<CompositeData name=\"" + name + "\">");
            CompositeData step = templetStep.getStruct(name);
            Iterator stepField = step.iterator();
            while (stepField.hasNext()) {
                fieldName = stepField.next().toString();
                bf.append(getFieldStr(fieldName, step.getField(fieldName)));
            }
            bf.append("</CompositeData>");
        }
        bf.append("</CompositeData>");
        return bf.toString();
    }

    /**
     * 
     * <p>
     * 组装field结点
     * </p>
     * 
     * @param name
     *            field的名称
     * @param fa
     *            field对象
     * @return
     * @see
     */
    private String getFieldStr(String name, Field fa) {
        StringBuffer bf = new StringBuffer();
        // Unlike appendField, the value is not escaped, and type, length and scale are written as
        // attributes.
        String type = fa.getFieldType().getName();
        String value = fa.getValue() == null ? "" : fa.getValue().toString(); // 获取当前field的字段值
        int length = fa.getAttr().getLength();
        int scale = fa.getAttr().getScale();
        bf.append("<Field name=\"" + name + "\" value=\"" + value + "\" type=\"" + type + "\" length=\"" + length + "\" scale=\"" + scale + "\" />"); // 拼出field节点字符串
        return bf.toString();
    }

    /**
     * 
     * description: 获取错误信息
     * 
     * @param data
     * @return String
     */
    private String getErMsg(CompositeData data) {
        String str = "";
        // A new divider object is made on each call, from the class named under
        // ErrorMessageDivision in the settings.
        ErrorMessageDivision errorMessageDivision = (ErrorMessageDivision) getComponent("ErrorMessageDivision");
        Array emd = errorMessageDivision.divideErrorMessage(data);
        // A null or empty array gives an empty string, which leaves the errormsg CDATA section
        // empty.
        if (emd != null && emd.size() > 0) {
            str = appendArray("errormsg", emd);
        }
        return str;
    }

    private String getDataStr(CompositeData data, String str) {
        // Builds a single fixed page and piece, with an empty body and response code 000000,
        // around the error messages and the data tree.
        String errormsg = this.getErMsg(data);
        errormsg = "<errormsg><![CDATA[" + errormsg + "]]></errormsg>";
        StringBuffer st = new StringBuffer();
        st.append("<dcfs>")
                    .append("<page>")
                    .append("<piece>")
                    .append("<body><![CDATA[]]></body>").append(errormsg)
                    .append("<data><![CDATA[")
                    .append(dataToxml(data, str))
                    .append("]]></data>").append("</piece>").append("</page>")
                    .append("<respid code=\"000000\" />").append("</dcfs>");
        return st.toString();
    }

    private String dataToxml(CompositeData data, String type) {
        StringBuffer strbuf = new StringBuffer();
        String name;
        // The root element is named ROOT when type is CompositeData; otherwise the type is also
        // its name.
        if (type.equals("CompositeData")) {
            strbuf.append("<" + type + "  name = \"ROOT\">");
        } else
            strbuf.append("<" + type + "  name = \"" + type + "\">");
        // stepXML goes first inside the root, and only when judge was set for the last templet
        // page.
        if (judge)
            strbuf.append(stepXML);
        // Each child goes by kind to appendField, appendArray or appendStruct; a child of none of
        // these kinds is skipped.
        for (Iterator it = data.iterator(); it.hasNext();) {
            name = it.next().toString();
            AtomData atom = data.getObject(name);

            if (atom.isField()) {
                strbuf.append(appendField(name, (Field) atom));
                continue;
            }
            if (atom.isArray()) {
                strbuf.append(appendArray(name, (Array) atom));
                continue;
            }
            if (atom.isStruct()) {
                CompositeData tempStruct = (CompositeData) atom;
                strbuf.append(appendStruct(name, tempStruct));
            }
        }
        strbuf.append("</" + type + ">");
        return strbuf.toString();
    }

    private String appendField(String vName, Field vField) {
        String result = "";
        // A field named body is written as raw CDATA text; every other name becomes a Field
        // element with a value attribute.
        if (!vName.equals("body")) {
            String numstr = "";
            // Double and float values are formatted by NumberFormater with the field's length and
            // scale and written without escaping; a null value of these types falls to the last
            // branch and gives an empty value.
            if (vField.getFieldType().equals(FieldType.FIELD_DOUBLE)
                        && vField.getValue() != null) {
                numstr = new NumberFormater().execute(new Double(vField
                            .getValue().toString()), vField.getAttr().getLength(),
                            vField.getAttr().getScale());
                result = new StringBuilder().append("<Field name=\"").append(
                            vName).append("\"").append(" value=\"")
                            .append(numstr).append("\"").append("></Field>")
                            .toString();
            } else if (vField.getFieldType().equals(FieldType.FIELD_FLOAT)
                        && vField.getValue() != null) {
                numstr = new NumberFormater().execute(new Float(vField
                            .getValue().toString()), vField.getAttr().getLength(),
                            vField.getAttr().getScale());
                result = new StringBuilder().append("<Field name=\"").append(
                            vName).append("\"").append(" value=\"")
                            .append(numstr).append("\"").append("></Field>")
                            .toString();
            } else {
                // Other values go through specialWord, so markup characters are escaped unless
                // setConfig turned that off.
                result = new StringBuilder().append("<Field name=\"").append(
                            vName).append("\"").append(" value=\"")
                            .append(
                                        vField.getValue() == null ? "" : specialWord(vField
                                                    .getValue())).append("\"").append(
                                        "></Field>").toString();
            }
        } else {
            // Fields are packed inside a CDATA section, so the inner end marker is split: the
            // section's text then reads <body><![CDATA[...]]></body>.
            result = "<" + vName + "><![CDATA[" + vField.getValue()
                        + "]]]]><![CDATA[></" + vName + ">";
        }
        return result;
    }

    private String specialWord(Object object) {
        String obj = object.toString();
        if (!isSpecialWord)
            return obj;
        else
            return replaceXML(obj);
    }

    /**
     * 转义xml特殊字符
     * 
     * @param value
     * @return
     */
    private String replaceXML(String value) {
        // Entities already in the value are first turned back into characters, then every special
        // character is escaped, so an escaped value is not escaped twice: a&amp;b becomes a&b,
        // then a&amp;b again.
        for (int i = 0; i < specialWords.length; i++) {
            value = value.replaceAll(specialWords[i][1], specialWords[i][0]);
        }
        for (int i = 0; i < specialWords.length; i++) {
            value = value.replaceAll(specialWords[i][0], specialWords[i][1]);
        }
        return value;
    }

    /**
     * Children are written in iteration order, each through the matching append method, and the
     * result is wrapped in a CompositeData element named vName.
     */
    private String appendStruct(String vName, CompositeData vStruct) {
        String result = "";
        String strStruct = "";
        int i = 0;
        String vNameS;
        Iterator it = vStruct.iterator();
        while (it.hasNext()) {
            vNameS = (String) it.next();
            AtomData atom = vStruct.getObject(vNameS);
            if (atom.isField()) {
                strStruct = strStruct + appendField(vNameS, (Field) atom);

            } // if field

            if (atom.isArray()) {
                strStruct = strStruct + appendArray(vNameS, (Array) atom);

            } // if array
            if (atom.isStruct()) {
                // For a struct whose name ends with pice and when order is set, the i-th struct
                // child is replaced by the struct named at order position i; i counts struct
                // children only.
                if (vName.endsWith("pice") && order != null
                            && order.size() > 0) {
                    String name = (String) order.getField(i).getValue();
                    strStruct = strStruct
                                + appendStruct(name, (CompositeData) vStruct
                                            .getObject(name));
                    i++;
                } else {
                    strStruct = strStruct
                                + appendStruct(vNameS, (CompositeData) atom);
                }
            } // if struct
        } // while

        result = "<CompositeData name=\"" + vName + "\" >" + strStruct
                    + "</CompositeData>";

        return result;
    }

    /**
     * Every row is written according to the kind of row 0, and each row reuses the array's name;
     * an empty array gives an empty Array element.
     */
    private String appendArray(String vName, Array vArray) {
        String result = "";
        String strArray = "";
        int rows = vArray.size();
        AtomData first;
        for (int i = 0; i < rows; i++) {
            first = vArray.getObject(0);
            if (first.isField()) {
                Field tField = vArray.getField(i);
                strArray = strArray + appendField(vName, tField);
            }
            if (first.isArray()) {
                Array array = vArray.getArray(i);
                strArray = strArray + appendArray(vName, array);
            }
            if (first.isStruct()) {
                CompositeData tStruct = vArray.getStruct(i);
                strArray = strArray + appendStruct(vName, tStruct);
            }
        }
        result = "<Array name=\"" + vName + "\">" + strArray + "</Array>";

        return result;
    }

    /**
     * Each datacopy child holds source and target strings whose &-separated parts pair by
     * position: source a&b with target x&y gives items a to x and b to y. Target needs at least as
     * many parts as source. With no datacopy struct the result is empty.
     */
    private String getDataCopy(CompositeData data) {
        StringBuffer sf = new StringBuffer();
        data = data.getStruct("datacopy");
        if (data != null) {
            CompositeData cp = new CompositeData();
            String name = "", source = "", target = "";
            for (Iterator it = data.iterator(); it.hasNext();) {
                name = (String) it.next();
                sf.append("<datacopy source=\"").append(name).append("\">");
                cp = data.getStruct(name);
                source = (String) cp.getField("source").getValue();
                target = (String) cp.getField("target").getValue();
                for (int i = 0; i < source.split("&").length; i++) {
                    sf.append("<item source=\"").append(source.split("&")[i])
                                .append("\"").append(" target=\"").append(
                                            target.split("&")[i]).append("\"/>");
                }
                sf.append("</datacopy>");
            }
            return sf.toString();
        } else {
            return "";
        }
    }

    private String creatPage(CompositeData data) {
        CompositeData piece = data.getStruct("piece");
        // A page without a piece struct adds nothing to the reply.
        if (piece == null)
            return "";
        // Piece keys read name&pageID&desc&layout, and the first key gives the page attributes:
        // p1&P01&Main& followed by a space gives id P01, desc Main and an empty layout, since a
        // single space means none.
        String tolValue = (String) piece.iterator().next();
        String vNameS = "";
        String pageID = tolValue.split("&")[1];
        String pageDesc = tolValue.split("&")[2];
        String layout = tolValue.split("&")[3].equals(" ") ? "" : tolValue
                    .split("&")[3];
        String str = "<page id=\"" + pageID + "\"" + " desc=\"" + pageDesc
                    + "\"" + " layout=\"" + layout + "\">";
        str = str + getDataCopy(data);
        if (data.getField("rule") != null) {
            String rule = (String) data.getField("rule").getValue();
            // The rule text lies between the first ~ and the next ^, so x~R1^y gives R1; the rule
            // must contain ~.
            rule = rule.split("~")[1].split("\\^")[0];
            if (rule != null && !rule.equals("")) {
                str = str + "<rule name=\"" + pageID + "\"" + " nowrule=\""
                            + rule + "\"/>";
            }
        }
        int size = piece.size();
        // With an order, the piece count sets how many names are read from order, and each name is
        // matched against the first part of the piece keys.
        if (order != null && order.size() > 0) {
            String name = "", names = "";
            for (int i = 0; i < size; i++) {

                name = (String) order.getField(i).getValue();
                for (Iterator it = piece.iterator(); it.hasNext();) {
                    tolValue = (String) it.next();
                    vNameS = tolValue.split("&")[0];
                    if (vNameS.equals(name)) {
                        names = tolValue;
                        break;
                    }

                }
                CompositeData cdata = piece.getStruct(names);
                str = str + creatPice(name, cdata);
            }
        } else {
            // Without an order, pieces are written in the struct's iteration order and named by
            // the first part of their key.
            for (Iterator it = piece.iterator(); it.hasNext();) {
                tolValue = (String) it.next();
                vNameS = tolValue.split("&")[0];
                CompositeData cdata = piece.getStruct(tolValue);
                if (cdata.isStruct()) {
                    str = str + creatPice(vNameS, cdata);
                }
            }
        }

        str = str + "</page>";
        // An empty respid follows every page, unlike the 000000 code written by getDataStr.
        str = str + "<respid code=\"\" />";
        return str;
    }

    private String creatPice(String name, CompositeData data) {

        String str = "<piece id=\"" + name + "\">";

        // The body field must be present, since its value is read without a null check on the
        // field.
        String html = (String) data.getField("body").getValue();

        str = str + "<body><![CDATA[" + html + "]]></body>";
        Array array = data.getArray("jsURL");
        str = str + creatJs(array);
        Array status = data.getArray("statusInfo");
        str = str + creatS("statusInfo", status);
        Array estr = data.getArray("eventInfo");
        str = str + creatS("eventInfo", estr);

        // From here on, data is the piece's nested data struct, which supplies both the error
        // messages and the data tree.
        data = data.getStruct("data");
        String errormsg = this.getErMsg(data);
        str = str + "<errormsg><![CDATA[" + errormsg + "]]></errormsg>";

        str = str + "<data><![CDATA["
                    + dataToxml(data, "CompositeData") + "]]></data>";

        str = str + "</piece>";
        return str;
    }

    private String creatJs(Array data) {
        // A null or empty array still gives an empty js element.
        StringBuffer str = new StringBuffer("<js>");
        if (data != null && data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                str.append("<url value=")
                            .append("\"")
                            .append((String) data.getField(i)
                                        .getValue())
                            .append("\"/>");
            }
        }
        str.append("</js>");
        return str.toString();
    }

    /**
     * 
     * description: 根据statusInfo或者eventInfo返回不同的字符串
     * 
     * @param data
     * @return String
     */
    private String creatS(String name, Array data) {
        String value = "";
        // Any name other than statusInfo is treated as eventInfo.
        if (name.equals("statusInfo")) {
            value = "status";
        } else {
            value = "event";
        }
        String str = "<" + value + ">";
        if (data != null) {
            int size = data.size();
            for (int i = 0; i < size; i++) {
                CompositeData sdata = data.getStruct(i);
                if (name.equals("statusInfo")) {
                    str = str + doSFile(sdata);
                } else {
                    str = str + doEFile(sdata);
                }
            }
        }
        return str + "</" + value + ">";
    }

    private String doSFile(CompositeData data) {
        String str = "";
        // Writes a ctrl element for the control with a sta element per name and value in
        // statusList; a null or empty struct gives nothing.
        if (data != null && data.size() > 0) {
            Array startList = data.getArray("statusList");
            String id = (String) data.getField("controlID").getValue();
            String value = "";
            String name = "";
            str = "<ctrl id=\"" + id + "\">";
            CompositeData coSt;
            for (int i = 0; i < startList.size(); i++) {
                coSt = startList.getStruct(i);
                value = (String) coSt.getField("value").getValue();
                name = (String) coSt.getField("name").getValue();
                str = str + "<sta name=\"" + name + "\"" + " value=\""
                            + value + "\"/>";
            }
            str = str + "</ctrl>";
        }
        return str;
    }

    private String doEFile(CompositeData data) {
        String str = "";
        // Writes a ctrl element for the control with an evt element per type and action in
        // eventList; a null or empty struct gives nothing.
        if (data != null && data.size() > 0) {
            Array eventList = data.getArray("eventList");
            String id = (String) data.getField("controlID").getValue();
            String type = "";
            String action = "";
            str = "<ctrl id=\"" + id + "\">";
            CompositeData evSt;
            for (int i = 0; i < eventList.size(); i++) {
                evSt = eventList.getStruct(i);
                type = (String) evSt.getField("type").getValue();
                action = (String) evSt.getField("action").getValue();
                str = str + "<evt type=\"" + type + "\"" + " action=\""
                            + action + "\"/>";
            }
            str = str + "</ctrl>";
        }
        return str;
    }

    /**
     * 
     * description: 根据参数配置 返回类对象
     * 
     * @return Object
     */
    private Object getComponent(String initParam) {

        // packConf is only set by setConfig, so that call must come first; the value must be a
        // class name string with a no-argument constructor.
        Object initDataClass = packConf.get(initParam);

        if (log.isDebugEnabled()) {
            log.debug("组包操作...根据参数名称:[" + initParam + "],获取返回数据错误信息拆分类["
                        + initDataClass + "]");
        }
        Object act = null;
        try {
            act = Class.forName((String) initDataClass).newInstance();
        } catch (ClassNotFoundException e) {
            if (log.isErrorEnabled()) {
                log.error("组包操作...根据参数名称:[" + initParam
                            + "],获取返回数据错误信息拆分类[" + initDataClass
                            + "]出现异常");
            }
            // A missing class and any other instantiation failure are both logged and rethrown as
            // DispatcherException with ERROR_3018.
            throw new DispatcherException("ERROR_3018", e);
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("组包操作...根据参数名称:[" + initParam
                            + "],获取返回数据错误信息拆分类[" + initDataClass
                            + "]出现异常");
            }
            throw new DispatcherException("ERROR_3018", e);
        }

        return act;
    }

    public void setConfig(Map config) {
        this.packConf = config;
        Object str = config.get("isSpecialWord");
        // A present value equal to true, ignoring case and surrounding spaces, enables escaping;
        // any other present value disables it; an absent key keeps the default.
        if (str != null && ((String) str).trim() != "") {
            if (str.toString().trim().equalsIgnoreCase("true")) {
                this.isSpecialWord = true;
            } else {
                this.isSpecialWord = false;
            }
        }
    }

}
