/*
 * Listens on a TCP port, reads requests framed by a ten-digit ASCII length, passes each body to a
 * named dispatch component and writes its byte reply back. run loads the config, accepts
 * connections in an endless loop and hands each socket to a Handler. The Handler runs on the
 * configured executor when one is set, or else on a new thread. In mode 0 a Handler serves one
 * request and closes the connection. In mode 1 it keeps reading requests on the same connection
 * until an end packet arrives or the connection closes. Replies are written exactly as the
 * dispatcher returns them, with no length field added.
 */
package com.renribex.framework.security.adapter;

import com.dc.concurrent.Executor;
import com.dc.concurrent.ExecutorManager;
import com.dc.eai.adapter.Connector;
import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.config.AdapterConfig;
import com.dc.eai.dispatch.Dispatch;
import com.dc.util.NumberUtils;
import com.dc.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SecurityConnector implements Connector {

    private static Log log = LogFactory.getLog(SecurityConnector.class);

    public static void main(String[] args) {

    }

    private AdapterConfig config;

    /**
     * 通讯监听端口
     */
    private int port;

    public AdapterConfig getConfig() {
        return config;
    }

    public void setConfig(AdapterConfig config) {
        this.config = config;
    }

    /**
     * 通讯模式(0=短连接,1=长连接)
     */
    private int mode = 0;

    /**
     * Socket read timeout in milliseconds for each accepted connection; loadConfig does not read
     * it, so it stays 60000.
     */
    private int timeout = 60000;

    private String dispatcher;

    private ServerSocket server;

    private Socket client;

    /**
     * 线程池名
     */
    private String executorName;

    private Executor executor;

    public SecurityConnector(AdapterConfig config) {
        // Only stores the config; the settings are parsed when run starts.
        this.config = config;
    }

    /**
     * 装载适配器配置信息
     * @param config AdapterConfig
     */
    private void loadConfig(AdapterConfig config) {
        this.port = NumberUtils.intValue(config.getAttribute("commport"));
        this.mode = NumberUtils.intValue(config.getAttribute("mode"));

        this.dispatcher = config.getAttribute("dispatcher");

        executorName = config.getAttribute("executor");
        // Without an executor attribute, executor stays null and run starts one thread per
        // connection.
        if (executorName != null) {
            executor = ExecutorManager.getExecutor(executorName);
        }
    }

    public void run() {
        loadConfig(config);
        try {
            server = new ServerSocket(port);
            // The loop ends only through an exception; an IOException from accept closes the
            // server socket in the catch, and the finally closes it again.
            while (true) {
                client = server.accept();
                if (executor != null) {
                    try {
                        executor.execute(new Handler(client));
                    } catch (InterruptedException e) {
                        if (log.isErrorEnabled()) {
                            log.error("线程池执行异常", e);
                        }
                    }
                    continue;
                }
                Thread trd = new Thread(new Handler(client));
                trd.start();
            }
        } catch (IOException e) {
            try {
                if (server != null) {
                    server.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        } finally {
            try {
                if (server != null) {
                    server.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handler inner  class
     *
     */
    final class Handler implements Runnable {

        private Socket connection;

        private Handler(Socket connection) {
            this.connection = connection;
        }

        public void run() {
            try {
                InputStream is = connection.getInputStream();
                OutputStream os = connection.getOutputStream();

                // A read that blocks longer than timeout throws SocketTimeoutException, an
                // IOException, so the catch below closes the connection.
                connection.setSoTimeout(timeout);
                // 长连接时循环接收报文，直到收到结束包或连接关闭
                do {
                    byte[] buffLen = new byte[10];
                    int headLen = 0;
                    int n = 0;
                    // Keeps reading until all ten header bytes arrive, since one read may return
                    // fewer; a read returning 0 or -1 stops early and fails the check below.
                    while (headLen < buffLen.length
                            && (n = is.read(buffLen, headLen, buffLen.length - headLen)) > 0) {
                        headLen += n;
                    }
                    if (headLen != buffLen.length) {
                        connection.close();
                        throw new SecurityTCPException("报文头长度域不等于10，接收的长度：" + headLen);
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("长度域10个字节为["
                                + StringUtils.bytesToString(buffLen) + "]");
                    }

                    // A header of "0000000025" gives len 25; any non-digit makes parseInt throw
                    // NumberFormatException, caught below. A leading minus sign does parse, which
                    // is why the negative check follows.
                    int len = Integer.parseInt(new String(bytesToChars(buffLen)));
                    if (log.isDebugEnabled()) {
                        log.debug("消息长度为["
                                + len + "]");
                    }

                    if (len < 0) {
                        connection.close();
                        throw new SecurityTCPException("消息长度无效：" + len);
                    }

                    // Initial capacity and the read buffer are capped at 8192 bytes: for len 20000
                    // the body arrives in chunks of at most 8192, and for len 0 the loop is
                    // skipped and the body is empty.
                    ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(len, 8192));

                    int realLen = 0;
                    int recvLen = 0;
                    byte[] tbuff = new byte[Math.min(len, 8192)];
                    while (realLen < len) {
                        // Each read asks for no more than the remaining bytes, so recvLen +
                        // realLen cannot exceed len and copyLen below always equals recvLen.
                        recvLen = is.read(tbuff, 0, Math.min(tbuff.length, len - realLen));
                        if (log.isDebugEnabled()) {
                            log.debug("本次接收长度为[" + recvLen
                                   + "]");
                        }
                        // -1 means end of stream before len bytes arrived; the IOException is
                        // caught below and closes the connection.
                        if (recvLen < 0) {
                            //对方已关闭连接，报文未接收完整
                            throw new IOException("连接已关闭，报文未接收完整");
                        }

                        int copyLen = 0;
                        if (recvLen + realLen > len) {
                            copyLen = len - realLen;
                        } else {
                            copyLen = recvLen;
                        }
                        received.write(tbuff, 0, copyLen);
                        realLen = realLen + recvLen;

                        if (log.isDebugEnabled()) {
                            log.debug("实际消息长度为[" + realLen
                                   + "]");
                        }
                    }

                    byte[] buff = received.toByteArray();

                    if (log.isDebugEnabled()) {
                        log.debug("接收到消息为["
                                + new String(buff) + "]");
                    }

                    // Mode 0 serves one request per connection: the reply is written, then the
                    // output stream and the socket are closed.
                    if (mode == 0) {

                        byte[] out = doService(buff);

                        os.write(out);
                        os.close();

                        if (log.isDebugEnabled()) {
                            log.debug("response[" + new String(out) + "]");
                        }

                        connection.close();
                    }

                    else if (mode == 1) {
                        byte[] out = null;
                        // In mode 1 an end packet closes the connection, which also ends the
                        // do-while; any other body is dispatched and its reply written without
                        // closing.
                        if (isEndPack(buff)) {
                          //结束包
                            os.close();
                            connection.close();
                        } else {
                            out = doService(buff);
                            //发送返回报文
                            os.write(out);
                        }
                    } else {
                        // Any other mode fails on the first request received.
                        throw new SecurityTCPException("不支持的通讯模式(只允许0或1),mode = " + mode);
                    }
                } while (mode == 1 && !connection.isClosed());

            } catch (IOException | RuntimeException e) {
                try {
                    connection.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }
        }

        /**
         * 字节数组转化为字符数组
         * @param bs byte[]
         * @return char[]
         */
        private char[] bytesToChars(byte[] bs) {
            int len = bs.length;
            char[] cs = new char[len];
            for (int j = 0; j < len; j++) {
                cs[j] = (char) bs[j];
            }
            return cs;
        }

        /**
         * 调用调度组件处理请求
         * @param in byte[]
         * @return byte[]
         */
        private byte[] doService(byte[] in) {
            if (log.isDebugEnabled()) {
                log.debug("调用相关组件处理工作请求");
            }
            // The dispatch component is looked up by the configured name on every request, and its
            // result is cast to byte[] and returned unchanged.
            ComponentManager cm = ComponentManagerGetter.getManager();
            if (log.isDebugEnabled()) {
                log.debug("从组件管理器中取调度组件["
                         + dispatcher + "]");
            }
            Dispatch disp = (Dispatch) cm.getComponent(dispatcher);
            if (log.isDebugEnabled()) {
                log.debug("调用调度组件处理工作请求disp=" + disp);
            }

            byte[] out = (byte[]) disp.doDispatch(in);
            if (log.isDebugEnabled()) {
                log.debug("调用相关组件处理工作请求完毕");
            }
            return out;
        }

        /**
         * 是否结束包
         * @param in byte[]
         * @return boolean
         */
        private boolean isEndPack(byte[] in) {
            byte[] endpack = {
                    62, 62, 62};
            // A body is the end packet when its first three bytes equal these values. An empty
            // body, or a shorter one whose bytes all match, throws ArrayIndexOutOfBoundsException,
            // which the catch in run turns into a closed connection.
            boolean endflag = true;
            for (int i = 0; i < endpack.length; i++) {
                if (in[i] != endpack[i]) {
                    endflag = false;
                    break;
                }
            }

            return endflag;
        }
    }

}
