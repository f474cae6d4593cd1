/*
 * Exchanges byte-array requests with a security device over TCP as a framework adapter, framing
 * each request with a ten-digit ASCII length. The device endpoint comes either from the config
 * (nodetype 1) or from a 20-byte trailer at the end of each request (nodetype 0). In the trailer
 * case, doComm closes the current socket and builds a new one on every call. setConfig reads the
 * settings and always creates the shared tcpsock; start connects it only in long mode with a
 * configured endpoint, and stop closes it in long mode. doComm sends with writepacket and reads
 * with readpacket.
 */
package com.renribex.framework.security.adapter;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.adapter.AdapterCloseException;
import com.dc.eai.adapter.AdapterConnectException;
import com.dc.eai.adapter.AdapterReceiveDataException;
import com.dc.eai.adapter.AdapterSendDataException;
import com.dc.eai.component.LifeCycle;
import com.dc.eai.config.AdapterConfig;
import com.dc.util.NumberUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SecurityAdapter implements Adapter, LifeCycle {

    private static Log log = LogFactory.getLog(SecurityAdapter.class);

    private AdapterConfig config;

    private SecurityTCPSocket tcpsock;

    /**
     * 通讯模式(0=短连接,1=长连接)
     */
    private int mode = 0;

    /**
     * TCP/IP通讯地址
     */
    private String address = "";

    /**
     * TCP/IP通讯端口
     */
    private int commport = 0;

    /**
     * 连接超时等待时间（默认为3000毫秒）
     */
    private int timeout = 3000;

    /**
     * 是否做节点映射,0表示做节点映射,1表示配置文件
     */
    private int nodetype = 0;

    /**
     * 最大字节数
     */
    private int maxbytes = 0;

    /**
     * 短连接
     */
    private static final int SHORT_CONNECTION = 0;

    /**
     * 长连接
     */
    private static final int LONG_CONNECTION = 1;

    /**
     * 连接模式参数
     */
    private static final String MODE = "mode";

    /**
     * 最大通讯数据字节参数
     */
    private static final String MAXBYTES = "maxbytes";

    /**
     * 节点配置类型参数
     *
     */
    private static final String NODETYPE = "nodetype";

    /**
     * 地址参数
     */
    private static final String ADDRESS = "address";

    /**
     * 端口参数
     */
    private static final String COMMPORT = "commport";

    /**
     * 超时连接设置参数
     */
    private static final String TIMEOUT = "timeout";

    /*
     *  (non-Javadoc)
     *  @see com.dc.eai.adapter.Adapter#getConfig()
     */
    public AdapterConfig getConfig() {
        return config;
    }

    /*
     *  (non-Javadoc)
     *  @see com.dc.eai.adapter.Adapter#setConfig(com.dc.eai.config.AdapterConfig)
     */
    public void setConfig(AdapterConfig config) {
        this.config = config;

        // Address and port keep their defaults, "" and 0, unless nodetype is 1; with nodetype 0
        // they are filled in per request by doComm.
        this.mode = NumberUtils.intValue(config.getAttribute(MODE));
        this.timeout = NumberUtils.intValue(config.getAttribute(TIMEOUT));
        this.maxbytes = NumberUtils.intValue(config.getAttribute(MAXBYTES));

        this.nodetype = NumberUtils.intValue(config
                .getAttribute(NODETYPE));

        if (nodetype == 1) {
            this.commport = NumberUtils.intValue(config
                    .getAttribute(SecurityAdapter.COMMPORT));
            this.address = config.getAttribute(SecurityAdapter.ADDRESS);
        }

        // doComm calls tcpsock.close() before replacing it for nodetype 0, so this object must
        // exist even when its endpoint is still empty.
        tcpsock = new SecurityTCPSocket(address, commport, timeout, maxbytes);

    }

    /**
     * 默认构造函数
     *
     */
    public SecurityAdapter() {
        super();
    }

    /**
     * @param config
     */
    public SecurityAdapter(AdapterConfig config) {
        super();
        // Applies the config at once, so this instance needs no separate setConfig call before
        // start.
        setConfig(config);
    }

    /*
     *  (non-Javadoc)
     *  @see com.dc.eai.component.LifeCycle#start()
     */
    public void start() {
        //做节点映射时按请求中的节点建立连接
        if (mode == LONG_CONNECTION && nodetype == 1) {
            try {
                tcpsock.connect();
            } catch (SecurityTCPException e) {
                if (log.isErrorEnabled()) {
                    log.error("Cannot establish socket connection to "
                            + config.getAttribute(ADDRESS) + ":"
                            + config.getAttribute(COMMPORT), e);
                }
                throw new AdapterConnectException(e);
            }
        }

    }

    /*
     *  (non-Javadoc)
     *  @see com.dc.eai.component.LifeCycle#stop()
     */
    public void stop() {
        if (mode == LONG_CONNECTION) {
            try {
                tcpsock.close();
            } catch (SecurityTCPException e) {
                if (log.isErrorEnabled()) {
                    log.error("Cannot destroy socket connection to "
                            + config.getAttribute(ADDRESS) + ":"
                            + config.getAttribute(COMMPORT), e);
                }
                throw new AdapterCloseException(e);
            }
        }
    }

    /*
     *  (non-Javadoc)
     *  @see com.dc.eai.adapter.Adapter#doComm(java.lang.Object)
     *  处理字节数据的发送和接收
     */
    public Object doComm(Object request) {

        // The request must be a byte array; the length field added next counts all of it, node
        // trailer included.
        byte[] req = (byte[]) request;
        //加上密码机指令长度标识
        byte[] in = addLength(req);

        byte[] out = null;
        //做节点映射
        if (nodetype == 0) {
            //获取节点IP和端口
            address = getNodeIP(req);

            // A trailer whose port field is "09000" gives port 9000; an empty or non-numeric port
            // field makes parseInt throw NumberFormatException.
            commport = Integer.parseInt(getNodePort(req));

            tcpsock.close();
            tcpsock = new SecurityTCPSocket(address, commport, timeout, maxbytes);
        }
        // Short mode connects, exchanges one packet and closes in the finally on every call, so
        // with nodetype 1 the same socket object is reconnected each time.
        if (mode == SHORT_CONNECTION) {
            try {
                tcpsock.connect();
                //发送密码机指令到站点机
                writepacket(tcpsock, in);
                System.out.println(tcpsock.toString() + address + commport);
                out = readpacket(tcpsock);

                out = checklength(out);
                return out;
            } catch (SecurityTCPException e) {
                log.error("无法建立到以下地址的连接 "
                        + address + ":"
                        + commport, e);
                throw new AdapterConnectException(e);
            } finally {
                tcpsock.close();
            }
        } else if (mode == LONG_CONNECTION) {
            try {
                // A node-mapped socket was just created and must be connected here; with nodetype
                // 1 the connection opened in start is reused.
                if (nodetype == 0) {
                    tcpsock.connect();
                }
                //发送密码机指令到站点机
                writepacket(tcpsock, in);
                out = readpacket(tcpsock);
                return checklength(out);
            } catch (AdapterSendDataException e) {
                // On a send or receive failure the socket is closed before the wrapped exception
                // is logged and rethrown.
                tcpsock.close();
                if (log.isErrorEnabled()) {
                    log.error("发送数据过程中出现错误", e);
                }
                throw e;
            } catch (AdapterReceiveDataException e) {
                tcpsock.close();
                if (log.isErrorEnabled()) {
                    log.error("接收数据过程中出现错误", e);
                }
                throw e;
            } catch (SecurityTCPException e) {
                throw new AdapterConnectException(e);
            }
        }
        // A mode other than 0 or 1 sends nothing and yields null.
        return null;
    }

    /**
     * 检查报文长度
     * @param source byte[]
     * @return byte[]
     */
    private byte[] checklength(byte[] source) {
        return source;
    }

    /**
     * 读取报文
     * @param tcpsock SecurityTCPSocket
     * @return byte[]
     */
    private byte[] readpacket(SecurityTCPSocket tcpsock) {
        try {
            return tcpsock.recv();
        } catch (SecurityTCPException e) {
            if (log.isErrorEnabled()) {
                log.error("读数据出错", e);
            }
            throw new AdapterReceiveDataException(e);
        }
    }

    /**
     * 发送报文
     * @param tcpsock SecurityTCPSocket
     * @param buff byte[]
     */
    private void writepacket(SecurityTCPSocket tcpsock, byte[] buff) {
        try {
            tcpsock.send(buff);
        } catch (SecurityTCPException e) {
            if (log.isErrorEnabled()) {
                log.error("写数据出错", e);
            }
            throw new AdapterSendDataException(e);
        }
    }

    /**
     * 增加长度域
     * @param in byte[]
     * @return byte[]
     */
    private byte[] addLength(byte[] in) {
        // Prepends the length as ten zero-padded ASCII digits: a 25-byte body becomes "0000000025"
        // followed by those 25 bytes, 35 bytes in all, with the body copied unchanged.
        int len = in.length;
        //长度域固定为10个字节
        String bLen = String.valueOf(len);
        while (bLen.length() < 10) {
            bLen = "0" + bLen;
        }
        byte[] lenBytes = bLen.getBytes();
        byte[] packet = new byte[lenBytes.length + in.length];
        System.arraycopy(lenBytes, 0, packet, 0, lenBytes.length);
        System.arraycopy(in, 0, packet, lenBytes.length, in.length);
        return packet;
    }

    /**
     * 获取拼装包中的节点IP
     * @param input byte[]
     * @return String
     */
    private String getNodeIP(byte[] input) {
        // The IP field is the last 15 bytes and trim strips surrounding whitespace, so a shorter
        // address can fill it; input under 15 bytes throws ArrayIndexOutOfBoundsException.
        int length = input.length;
        byte[] ipBytes = new byte[15];
        //取末尾长度为15的数据
        for (int i = 0; i < 15; i++) {
            ipBytes[i] = input[length - 15 + i];
        }
        return new String(ipBytes).trim();
    }

    /**
     * 获得长度为5的服务端口
     * @param input byte[]
     * @return String
     */
    private String getNodePort(byte[] input) {
        // Takes bytes length-20 through length-16, the five bytes just before the IP field, so the
        // input needs at least 20 bytes.
        int length = input.length;
        byte[] portBytes = new byte[5];
        //取节点IP之前长度为5的数据
        for (int i = 0; i < 5; i++) {
            portBytes[i] = input[length - 20 + i];
        }
        return new String(portBytes).trim();
    }

}
