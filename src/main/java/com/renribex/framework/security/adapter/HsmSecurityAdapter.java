/*
 * Sends a request to a security device over TCP and returns the raw reply, acting as a framework
 * adapter with a start/stop lifecycle. setConfig reads the mode, address, port, timeout and byte
 * limit from the adapter config. In long-connection mode it also builds the one shared socket that
 * start connects and stop closes. doComm turns the request into bytes and prefixes a two-byte
 * length via addLength. It then either opens a fresh socket per call (mode 0) or reuses the shared
 * one (mode 1), sending with writepacket and reading with readpacket. setConfig must run before
 * start, stop or doComm, since they depend on the fields it sets.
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

public class HsmSecurityAdapter implements Adapter, LifeCycle {

    private static Log log = LogFactory.getLog(HsmSecurityAdapter.class);

    private AdapterConfig config;

    private SecurityTCPSocket tcpsock = null;

    /**
     * 通讯模式(0=短连接,1=长连接)
     */
    private int mode = 0;

    /**
     * TCP/IP通讯地址
     */
    private String address = null;

    /**
     * TCP/IP通讯端口
     */
    private int commport = 0;

    /**
     * 连接超时等待时间（默认为30000毫秒）
     */
    private int timeout = 30000;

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
     * (non-Javadoc)
     *
     * @see com.dc.eai.adapter.Adapter#getConfig()
     */
    public AdapterConfig getConfig() {
        return config;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dc.eai.adapter.Adapter#setConfig(com.dc.eai.config.AdapterConfig)
     */
    public void setConfig(AdapterConfig config) {
        this.config = config;

        // The field defaults above are always overwritten here by the parsed attribute values, so
        // the 30000 ms timeout only holds until setConfig runs.
        this.mode = NumberUtils.intValue(config.getAttribute(MODE));
        this.address = config.getAttribute(ADDRESS);
        this.commport = NumberUtils.intValue(config.getAttribute(COMMPORT));
        this.timeout = NumberUtils.intValue(config.getAttribute(TIMEOUT));
        this.maxbytes = NumberUtils.intValue(config.getAttribute(MAXBYTES));

        // Only long mode keeps a socket in the field; in short mode tcpsock stays null and doComm
        // builds its own socket on each call.
        if (mode == LONG_CONNECTION) {
            tcpsock = new SecurityTCPSocket(address, commport, timeout, maxbytes);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dc.eai.component.LifeCycle#start()
     */
    public void start() {
        // Short mode does nothing here because each doComm call connects for itself.
        if (mode == LONG_CONNECTION) {
            try {
                tcpsock.connect();
            } catch (SecurityTCPException e) {
                if (log.isErrorEnabled()) {
                    log.error("Cannot establish socket connection to " + config.getAttribute(ADDRESS) + ":"
                            + config.getAttribute(COMMPORT), e);
                }
                throw new AdapterConnectException(e);
            }
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see com.dc.eai.component.LifeCycle#stop()
     */
    public void stop() {
        if (mode == LONG_CONNECTION) {
            try {
                tcpsock.close();
            } catch (SecurityTCPException e) {
                if (log.isErrorEnabled()) {
                    log.error("Cannot destroy socket connection to " + config.getAttribute(ADDRESS) + ":"
                            + config.getAttribute(COMMPORT), e);
                }
                throw new AdapterCloseException(e);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dc.eai.adapter.Adapter#doComm(java.lang.Object)
     */
    public Object doComm(Object request) {

        // The request is sent as its toString() text, encoded with the platform default charset,
        // so any object type is accepted.
        byte[] req = request.toString().getBytes();

        byte[] in = addLength(req);

        byte[] out = null;

        SecurityTCPSocket sock = null;

        // Short mode connects, sends, reads and closes on every call; the finally closes the
        // socket whether the exchange succeeds or throws.
        if (mode == SHORT_CONNECTION) {
            sock = new SecurityTCPSocket(address, commport, timeout, maxbytes);
            try {
                sock.connect();
                // 发送密码机指令到站点机
                writepacket(sock, in);

                out = readpacket(sock);

                out = checklength(out);
                return out;
            } catch (SecurityTCPException e) {
                if (log.isErrorEnabled()) {
                    log.error("无法建立到以下地址的连接 " + address + ":" + config.getAttribute(COMMPORT), e);
                }
                throw new AdapterConnectException(e);
            } finally {
                sock.close();
            }
        } else if (mode == LONG_CONNECTION) {
            // Long mode reuses the socket connected in start; send and receive failures arrive
            // already wrapped by writepacket and readpacket, are logged again here and rethrown
            // unchanged.
            try {
                // 发送密码机指令到站点机
                writepacket(tcpsock, in);

                out = readpacket(tcpsock);

                return checklength(out);
            } catch (AdapterSendDataException e) {
                if (log.isErrorEnabled()) {
                    log.error("发送数据过程中出现错误", e);
                }
                throw e;
            } catch (AdapterReceiveDataException e) {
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

    private byte[] checklength(byte[] source) {
        // The reply is returned unchanged; no length check is applied.
        return source;
    }

    private byte[] addLength(byte[] in) {
        // The frame is two length bytes followed by the body: a two-character placeholder is
        // prepended and its bytes are then overwritten. For a 5-byte body the placeholder is "05"
        // and becomes bytes 0 and 5; for 200 bytes it becomes 72 and 127. For an empty body
        // neither branch runs, so the placeholder "00" stays as two character bytes.
        int len = in.length;
        String bLen = String.valueOf(len);
        while (bLen.length() < 2) {
            bLen = "0" + bLen;
        }
        // 前两个字符留作长度域，下面按长度改写
        in = (bLen.substring(0, 2) + new String(in)).getBytes();
        if (len > 0 && len < 128) {
            // length<128时，前两个字节分别为0,length
            in[0] = 0;
            in[1] = (byte) len;
        }
        if (len >= 128) {
            // 当length>=128时，前两个字节分别为length-128,127
            in[0] = (byte) (len - 128);
            in[1] = (byte) 127;
        }
        return in;
    }
}
