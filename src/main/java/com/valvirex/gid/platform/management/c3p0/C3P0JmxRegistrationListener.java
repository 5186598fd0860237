package com.valvirex.gid.platform.management.c3p0;

import com.mchange.v2.log.MLevel;
import com.mchange.v2.log.MLog;
import com.mchange.v2.log.MLogger;

import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;

/**
 * Tomcat lifecycle listener that ensures that any C3P0 connection pools are
 * registered in JMX once the server has started.
 * 
 * Registration is delegated to
 * {@link ActiveManagementCoordinator#onServerStartupComplete()}; any exception
 * raised while doing so is logged as a warning.
 * 
 */
public class C3P0JmxRegistrationListener implements LifecycleListener {

	private static final MLogger LOGGER = MLog.getLogger(C3P0JmxRegistrationListener.class);

	public void lifecycleEvent(LifecycleEvent le) {
		// Only the "after_start" event triggers registration, so pools are registered once, after
		// the server has fully started. Every other lifecycle event is ignored.
		if ("after_start".equals(le.getType())) {
			LOGGER.info("Proceeding to JMX enable C3P0 Connection Pools ... ");
			try {
				ActiveManagementCoordinator amc = createActiveManagementCoordinator();
				LOGGER.info("Invoking ActiveManagementCoordinator.onServerStartupComplete()");
				amc.onServerStartupComplete();
				LOGGER.info("Completed JMX registration of C3P0 pools, if any");
			} catch (Exception e) {
				LOGGER.log(
						MLevel.WARNING,
						"Exception occurred while attempting to register C3P0 connection pools in the platform's MBeanServer. Please see chained exception to determine root cause",
						e);
			}
		}
	}

	/**
	 * Package-private factory, so a subclass can supply another coordinator. Anything it throws is
	 * caught and logged as a warning by lifecycleEvent.
	 */
	ActiveManagementCoordinator createActiveManagementCoordinator() throws Exception {
		return new ActiveManagementCoordinator();
	}

}
