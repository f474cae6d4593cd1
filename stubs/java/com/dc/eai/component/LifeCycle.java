// Stand-in for the platform's life cycle: a component the host starts after registering it and stops on shutdown.
package com.dc.eai.component;

public interface LifeCycle {

	public void start();

	public void stop();
}
