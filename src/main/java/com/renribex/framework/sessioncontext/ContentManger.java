/*
 * Replays a session's last response when the same request text comes again in that session.
 * requestContent keeps one Content per HTTP session as a session attribute. Binding that attribute
 * registers the Content in a map shared by all sessions, keyed by session id, and unbinding
 * removes it. The caller passes the f- or n-prefixed string that requestContent returned to
 * responseContent, which finds the Content by session id and stores the reply. Each Content is
 * locked while its request and response are read or changed.
 */
package com.renribex.framework.sessioncontext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 会话内容管理器: 同一会话内与上次相同的请求直接返回上次的响应。
 * <p>
 * requestContent 返回值的第一个字符为标志: f(会话内第一次请求)或 n(与上次请求不同)后跟会话号,
 * 调用方处理请求后以该返回值调用 responseContent 保存响应; r 后跟上次保存的响应,直接返回。
 */
public class ContentManger
{
	private static Log log = LogFactory.getLog(ContentManger.class);

	/**
	 * The single instance owns the contents map, so every session registers in the same registry.
	 */
	private static final ContentManger instance = new ContentManger();

	/** 会话属性名 */
	private static final String CONTENT = ContentManger.class.getName();

	/** 会话号 -> 该会话的上次请求与响应 */
	private final Map contents = new ConcurrentHashMap();

	private ContentManger()
	{
	}

	public static ContentManger getInstance()
	{
		return instance;
	}

	/**
	 * 会话请求内容管理
	 * 
	 * @param request
	 *            请求对象
	 * @param requestText
	 *            请求内容
	 * @return "r"+保存的响应,或 "f"/"n"+会话号
	 */
	public String requestContent(HttpServletRequest request, String requestText)
	{
		// With true a session is created if none exists, so the lookup below always has a session.
		HttpSession session = request.getSession(true);
		Content content = (Content) session.getAttribute(CONTENT);
		String flag = "n";
		if (content == null)
		{
			content = new Content(session.getId());
			// Setting the attribute makes the container call valueBound, which puts the Content
			// into contents; responseContent can find it only after this.
			session.setAttribute(CONTENT, content);
			flag = "f";
		}
		synchronized (content)
		{
			// A replay needs equal text and a non-empty saved response, so a reply saved as "" or
			// not yet saved (null) lets the request run again.
			if (requestText.equals(content.request) && content.response != null
					&& content.response.length() > 0)
			{
				if (log.isDebugEnabled())
					log.debug("会话[" + content.id + "]请求与上次相同,返回上次响应");
				return "r" + content.response;
			}
			content.request = requestText;
			// Clearing the response stops an earlier reply from being replayed for the new text
			// before responseContent stores its own.
			content.response = null;
		}
		// For session id "ABC" this gives "fABC" on the first request and "nABC" after that.
		return flag + content.id;
	}

	/**
	 * 保存会话响应内容,响应为空串时清除
	 * 
	 * @param strId
	 *            requestContent 的返回值
	 * @param reply
	 *            响应内容
	 */
	public void responseContent(String strId, String reply)
	{
		// strId must be non-empty, since substring(0, 1) throws on "".
		String flag = strId.substring(0, 1);
		if (!flag.equalsIgnoreCase("f") && !flag.equalsIgnoreCase("n"))
			return;
		// Dropping the flag leaves the session id, e.g. "nABC" gives "ABC"; once the session ends,
		// valueUnbound has removed the entry and the reply is dropped.
		Content content = (Content) contents.get(strId.substring(1));
		if (content != null)
		{
			synchronized (content)
			{
				content.response = reply;
			}
		}
	}

	/**
	 * 一个会话的上次请求与响应,随会话失效而移除
	 */
	private class Content implements HttpSessionBindingListener
	{
		final String id;

		String request;

		String response;

		Content(String id)
		{
			this.id = id;
		}

		/**
		 * Called by the container when this object is set as a session attribute.
		 */
		public void valueBound(HttpSessionBindingEvent event)
		{
			contents.put(id, this);
		}

		/**
		 * Called when the attribute is removed or the session is invalidated.
		 */
		public void valueUnbound(HttpSessionBindingEvent event)
		{
			contents.remove(id);
		}
	}
}
