// Stand-in for the platform's dispatcher settings: the dispatcher's name and the channel component it reads requests with.
package com.dc.eai.config;

public class NormalDispatchConfig {

	private String name;

	private String channel;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The component name of the channel.
	 */
	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}
}
