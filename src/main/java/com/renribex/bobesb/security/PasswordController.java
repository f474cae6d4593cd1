package com.renribex.bobesb.security;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tells which data members hold secrets, so that logs print them masked. The names are the
 * comma-separated "members" of the PasswordController properties bundle beside this class,
 * compared without regard to case.
 */
public final class PasswordController
{
	private final static Log LOGGER = LogFactory.getLog(PasswordController.class);

	private static Set members = null;

	private PasswordController()
	{
	}

	/**
	 * Never throws: a missing name or an unreadable bundle gives false.
	 */
	public static boolean isPassword(String member)
	{
		if(member == null)
			return false;
		return getMembers().contains(member.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * The bundle is read once; if it cannot be read, no member is a password.
	 */
	private static synchronized Set getMembers()
	{
		if(members == null)
		{
			Set names = new HashSet();
			try
			{
				String list = ResourceBundle.getBundle("com.renribex.bobesb.security.PasswordController").getString("members");
				for(StringTokenizer st = new StringTokenizer(list, ", \t"); st.hasMoreTokens();)
					names.add(st.nextToken().toLowerCase(Locale.ENGLISH));
			}
			catch(Throwable th)
			{
				if(LOGGER.isDebugEnabled())
					LOGGER.debug("读取密码域配置失败，不屏蔽任何域", th);
			}
			members = Collections.unmodifiableSet(names);
		}
		return members;
	}
}
