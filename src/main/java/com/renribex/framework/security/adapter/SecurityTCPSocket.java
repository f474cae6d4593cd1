/*
 * Wraps one blocking TCP connection to a fixed address and port. connect opens the socket and its
 * streams, send writes a byte range in chunks of at most maxbytes, the recv variants read from the
 * input stream, and close releases everything. I/O failures, and reads that report end of stream,
 * are rethrown as SecurityTCPException. connect must run before any send or recv, because the
 * streams stay null until then. The three-argument recv keeps surplus bytes in recvbuff between
 * calls, and those buffered bytes are not seen by the other recv forms, which read the stream
 * directly.
 */
package com.renribex.framework.security.adapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 通讯Socket对象，用来直接发送接收数据
 */
public class SecurityTCPSocket {
	private static Log log = LogFactory.getLog(SecurityTCPSocket.class);
	private String address = null; // 目的地址
	private int commport = 0; // 目的端口
	/**
	 * Read timeout in milliseconds, applied in connect; a read blocked longer than this throws an
	 * IOException, which the recv methods report as a receive error.
	 */
	private int timeout = 3000; // socket接收超时
	/**
	 * Largest slice send writes at once and the capacity of recvbuff; the constructor always
	 * replaces this default.
	 */
	private int maxbytes = 2 * 1024; // 最大通讯报文长度
	private InputStream in = null; // 输入流
	private OutputStream out = null; // 输出流
	private Socket socket; // socket对象
	/**
	 * Unread data handed out by the three-argument recv is recvbuff[currentOffset, currentOffset +
	 * currentLength).
	 */
	private byte[] recvbuff;// 接收缓冲区
	private int currentOffset = 0; // 接收缓冲当前数据偏移
	private int currentLength = 0; // 接收缓冲当前数据长度

	public SecurityTCPSocket(String address, int port, int timeout, int maxbytes) {
		this.address = address;
		this.commport = port;
		this.timeout = timeout;
		this.maxbytes = maxbytes;
		// The receive buffer is sized once here, so maxbytes also caps how many bytes one
		// recv(buff, off, len) call can return.
		recvbuff = new byte[this.maxbytes];
	}

	public void connect() {
		try {
			socket = new Socket(this.address, this.commport);
			// The timeout is set only after the socket exists, so it bounds reads but not the
			// connect done by the constructor.
			socket.setSoTimeout(timeout);
			in = socket.getInputStream();
			out = socket.getOutputStream();
			if (log.isDebugEnabled())
				log.debug("建立通讯socket对象,设置通讯接收超时时间");
		} catch (SocketException e) {
			if (log.isDebugEnabled())
				log.debug("SocketException is emerged.");
			// SocketException is caught before IOException because it is a subclass; the reverse
			// order would not compile.
			throw new SecurityTCPException("socket_connect_exception", e);
		} catch (IOException e) {
			if (log.isDebugEnabled())
				log.debug("IOException is emerged.");
			throw new SecurityTCPException("socket_connect_ioexception", e);
		}
	}

	public void close() {
		// 连接未建立时无流可关
		if (socket == null)
			return;
		try {
			// Streams are closed before the socket; if one close throws, the later closes are
			// skipped and the failure is rethrown.
			in.close();
			out.close();
			socket.close();
			if (log.isDebugEnabled())
				log.debug("关闭socket");
		} catch (SocketException e) {
			if (log.isDebugEnabled())
				log.debug("SocketException is emerged.");
			throw new SecurityTCPException("socket_close_exception", e);
		} catch (IOException e) {
			if (log.isDebugEnabled())
				log.debug("IOException is emerged.");
			throw new SecurityTCPException("socket_close_exception", e);
		}
	}

	/**
	 * 发送数据
	 * 
	 * @param buff
	 *            待发送数据
	 * @param buffOff
	 *            数据偏移
	 * @param buffLen
	 *            数据长度
	 * @return int 发送数据长度
	 */
	public int send(byte[] buff, int buffOff, int buffLen) {
		// Writes in slices of at most maxbytes; e.g. buffLen 5000 with maxbytes 2048 writes 2048,
		// 2048, then 904, and flushes once at the end.
		int curOffset = buffOff;
		int len = buffLen;
		try {
			while (true) {
				if (len <= maxbytes) {
					this.out.write(buff, curOffset, len);
					break;
				} else {
					this.out.write(buff, curOffset, maxbytes);
					len -= maxbytes;
					curOffset += maxbytes;
				}
			}
			this.out.flush();
		} catch (IOException e) {
			if (log.isDebugEnabled()) {
				log.debug("发送数据失败");
				log.debug("数据长度:" + buffLen);
				log.debug("数据:" + buff);
			}
			throw new SecurityTCPException("send_date_error", e);
		}
		// A failure part-way throws, so returning means every requested byte was written and
		// flushed.
		return buffLen;
	}

	public int send(byte[] buff) {
		return this.send(buff, 0, buff.length);
	}

	/**
	 * 接收数据
	 * 
	 * @param buff
	 *            接收数据缓冲区
	 * @param buffOff
	 *            接收数据缓冲区偏移
	 * @param buffLen
	 *            接收数据长度
	 * @return int 接收数据长度
	 */
	public int recv(byte[] buff, int buffOff, int buffLen) {
		// Rejects null buffers and ranges outside buff; a zero length is refused too.
		if (buff == null || buffOff < 0 || buffLen <= 0
				|| (buffOff + buffLen) > buff.length)
			throw new IllegalArgumentException("参数错误");

		if (this.currentLength < buffLen) {// 如接收缓冲内容不够，先将缓冲内容左移然后再接收数据到接收缓冲末尾
			// 左移接收的数据
			if (this.currentLength > 0) {
				byte[] tmp = new byte[this.currentLength];
				System.arraycopy(this.recvbuff, this.currentOffset, tmp, 0,
						this.currentLength);
				System.arraycopy(tmp, 0, this.recvbuff, 0, this.currentLength);
			}
			// After compaction the unread data starts at index 0, so reads can append at
			// currentLength.
			this.currentOffset = 0;

			// 接收更多数据到接收缓冲末尾，直到够数；连接关闭或缓冲已满时出错
			try {
				while (this.currentLength < buffLen) {
					// Each read may fill the rest of recvbuff, so more than buffLen can arrive and
					// the surplus stays buffered for the next call. buffLen must not exceed
					// maxbytes: once the buffer is full the read gets zero room, returns 0 and the
					// call throws.
					int tmpLength = this.in.read(this.recvbuff, this.currentLength,
							this.maxbytes - this.currentLength);
					// Both -1 (end of stream) and 0 bytes end the call with an exception.
					if (tmpLength <= 0) {
						throw new SecurityTCPException("recieve_data_error");
					}
					this.currentLength += tmpLength;
				}
			} catch (IOException e) {
				throw new SecurityTCPException("recieve_data_error", e);
			}
		}

		// E.g. with 10 bytes buffered at offset 0, a recv of 4 copies bytes 0-3 and leaves
		// currentOffset 4 and currentLength 6.
		System.arraycopy(this.recvbuff, this.currentOffset, buff, buffOff,
				buffLen);
		this.currentLength -= buffLen;
		this.currentOffset += buffLen;

		return buffLen;
	}

	/**
	 * 接收数据
	 */
	public int recv(byte[] buff) {
		// Reads straight from the stream until buff is full; end of stream first throws, and an
		// empty array returns 0 at once.
		int lenAll = buff.length;
		int received = 0;
		while (lenAll - received > 0) {
			try {
				int n = in.read(buff, received, lenAll - received);
				if (n < 0) {
					throw new SecurityTCPException("recieve_data_error");
				}
				received += n;
			} catch (IOException e) {
				throw new SecurityTCPException("recieve_data_error", e);
			}
		}
		return lenAll;
	}

	/**
	 * 接收一次数据
	 * @return 接收到的数据
	 */
	public byte[] recv() {
		// Returns whatever one read delivers, up to maxbytes, copied into an array of exactly that
		// length; it does not wait for any message length.
		byte[] tmp = new byte[this.maxbytes];
		try {
			int length = this.in.read(tmp);
			System.out.println("---length readed-" + String.valueOf(length));
			if (length < 0) {
				throw new SecurityTCPException("recieve_data_error");
			}
			byte[] received = new byte[length];
			System.arraycopy(tmp, 0, received, 0, length);
			return received;
		} catch (IOException e) {
			throw new SecurityTCPException("recieve_data_error", e);
		}
	}

}
