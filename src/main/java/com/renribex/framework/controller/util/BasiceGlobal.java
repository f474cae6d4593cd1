/*
 * Shared string keys for request structures, fields and view settings, plus one field count, used
 * across the controller. These static final literals are compile-time constants, so Java copies
 * them into every class that uses them, and changing one means recompiling those classes.
 */
package com.renribex.framework.controller.util;

/**
 * libc程序中全局变量类
 */
public class BasiceGlobal {
    /**
     * 存放服务相应头信息的结构体
     */
    public static final String HEAD = "APP_HEAD"; // 服务组件头信息

    public static final String FRAMEHEAD = "FRAME_HEAD";

    /**
     * ROOT, then HEAD, then SERVICE_ID form the path FluxCtrInterceptor reads for the service id,
     * although that class spells the strings out itself.
     */
    public static final String ROOT = "ROOT"; // request根结点

    public static final String SERVICE_ID = "service_id";

    public static final String ERRORMSG = "errormsg";

    public static final String SERVICERESULT = "serviceResult";

	public static final String RESPID = "respid";

    public static final String DATA = "data";

    public static final String TEMPLET = "templet";

    public static final String ONLYPAGE = "onlyPage";

    public static final String RULE = "rule";

    public static final String PAGE = "page";

    /**
     * DATE has the same value as DATA, so both names refer to the same key.
     */
    public static final String DATE = "data";

    public static final String SIN = "eai";

    public static final String ORDER = "order";

    public static final String SYS = "SYS_HEAD";

    public static final String ERRPACK = "pack err";

    public static final String PICEC = "piece";

    public static final String EVENTINFO = "eventInfo";

    public static final String SESSION = "ins";

    public static final String TYPE ="type";
    
    public static final String BUSRULEMODULENAME="busRuleModuleName";
    
    public static final String BUSNAME="busName";
    
    public static final String TRANACTIONNAME="tranActionName";
    
    public static final String NEXTTRANACTIONNAME="nextTranActionName";
    
    public static final String TRANNAME="tranName"; 
    
    public static final String NEXTSERVICEACTIONNAME="nextServiceActionName";
    
    public static final String TRANMODULENAME="tranModuleName";
    
    public static final String CONTROLID="controlID";
    
    public static final String STATUSLIST="statusList";
    
    public static final String EVENTLIST="eventList";
    
    public static final String TELLID="tellid";

    public static final String TRANSCODE="transCode";

    public static final String IP="ip";
    
    public static final String TRANSAVE="tranSave";
    
    public static final String DATACOPY="datacopy";
    // jsp 视图处理
    public static final String STATUSINFO="statusInfo";
    
    public static final String JSURL="jsURL";
    
    public static final String TEMPLETSAVE="templetSave";
    
    public static final String TEMPLETSTEP="templetStep";
    public static final String PAGEMODULENAME="pageModuleName";
    public static final String PAGENAME="pageName";
    /**
     * Holds a file name rather than a field key.
     */
    public static final String ZIPFILE="zip.xml";
    public static final String PANELNAME="panelname";
    
    //dispatch接口调用公共fields string 域个数
    public static final int DispatcherAbleFieldSIZE = 10;


}
