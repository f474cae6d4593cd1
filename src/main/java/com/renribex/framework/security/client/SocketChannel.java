/*
 * Sends one request over TCP and reads one reply, using the address, port, timeout, byte limit and
 * mode read from an adapter configuration. The constructor builds one SecurityTCPSocket. Each
 * doComm call connects it, writes the request, reads the reply and then closes it in a finally
 * block. Only mode 0 does this exchange, and the send and receive helpers log failures and throw
 * them again as adapter exceptions.
 */
package com.renribex.framework.security.client;

import com.dc.eai.adapter.AdapterReceiveDataException;
import com.dc.eai.adapter.AdapterSendDataException;
import com.dc.eai.config.AdapterConfig;
import com.dc.util.NumberUtils;
import com.renribex.framework.security.adapter.SecurityTCPException;
import com.renribex.framework.security.adapter.SecurityTCPSocket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SocketChannel {

        /**
         * 日志
         */
    private static Log log = LogFactory.getLog(SocketChannel.class);

        
        /**
         * 适配器配置
         */
        private AdapterConfig config;
        
        /**
         * tcp
         */
        private SecurityTCPSocket tcpsock;
        
        /**
         * 模式
         */
        private int mode = 0;
        
        /**
         * 地址
         */
        private String address;
        
        /**
         * 通讯端口
         */
        private int commport;
        
        /**
         * 超时时间
         */
        private int timeout;
        
        /**
         * 最大字节
         */
        private int maxbytes;
        
        /**
         * 构造函数
         * @param request
         * @param config
         */
        public SocketChannel(byte[] request, AdapterConfig config) {
                this.config = config;
                // Each numeric attribute is converted with NumberUtils.intValue and kept as a
                // field; the request passed to the constructor is not stored.
                this.mode = NumberUtils.intValue(this.config.getAttribute("mode"));
                this.address = this.config.getAttribute("address");
                this.commport = NumberUtils.intValue(this.config.getAttribute("commport"));
                this.timeout = NumberUtils.intValue(this.config.getAttribute("timeout"));
                this.maxbytes = NumberUtils.intValue(this.config.getAttribute("maxbytes"));
                
                // The socket gets the values read above, so changing the configuration later does
                // not change this socket; every doComm call reuses this one instance.
                this.tcpsock = new SecurityTCPSocket(this.address, this.commport, this.timeout, this.maxbytes);
        }

        /**
         * 对通讯进行操作
         * @param request 请求报文内容
         * @return Object 通讯返回的对象 
         */
        public Object doComm(Object request)  {
                // Any request that is not a byte array fails this cast with a ClassCastException,
                // which this method does not catch.
                byte[] in = (byte[])request;
                byte[] out = null;
                // Any mode other than 0 skips the exchange entirely and falls through to return
                // null.
                if(this.mode == 0) {//0 应答模式
                        try {
                                // Connect, write and read must run in this order on the same
                                // socket; a SecurityTCPException caught below is logged, and the
                                // method then returns null.
                                this.tcpsock.connect();
                                writepacket(this.tcpsock, in);
                                out = readpacket(this.tcpsock);
                                return out;
                        } catch (SecurityTCPException e) {
                                if(log.isErrorEnabled()) {
                                        log.error("doComm() error", e);
                                }
                                e.printStackTrace();
                        } finally {
                                // The finally block runs on every way out of the try, including
                                // the adapter exceptions from writepacket and readpacket, so each
                                // call closes the connection it opened.
                                tcpsock.close();
                        }
                }
                return null;
        }
        /**
         * <p>方法说明: 通讯返回的内容</p>
         * <p>方法名称: readpacket </p>
         * @param tcp TCP
         * @return byte[] 返回类型的数组
         */
        private byte[] readpacket(SecurityTCPSocket tcp) {
                try {
                        return tcp.recv();
                } catch (SecurityTCPException e) {
                        if(log.isErrorEnabled()) {
                                log.error("读数据出错", e);
                        }
                        // The receive failure is wrapped in an AdapterReceiveDataException, which
                        // this method throws without a throws clause.
                        throw new AdapterReceiveDataException(e);
                }
        }
        /**
         * <p>方法说明: 对Socket写入内容  </p>
         * <p>方法名称: writepacket </p>
         * @param tcpsock TCP
         * @param buff 写入的字节
         * @throws AdapterSendDataException
         */
        private void writepacket(SecurityTCPSocket tcpsock, byte[] buff) {
                try {
                        tcpsock.send(buff);
                    } catch (SecurityTCPException e) {
                        if(log.isErrorEnabled()) {
                                log.error("写数据出错", e);
                        }
                        // The send failure is wrapped in an AdapterSendDataException; when this
                        // happens readpacket is never reached.
                        throw new AdapterSendDataException(e);
                    }
                    
        }
        /**
         * <p>方法说明: 获取配置 </p>
         * <p>方法名称: getConfig </p>
         * @return AdapterConfig
         */
        public AdapterConfig getConfig() {
                return this.config;
        }
}
