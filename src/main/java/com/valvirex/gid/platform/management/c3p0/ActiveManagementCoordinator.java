package com.valvirex.gid.platform.management.c3p0;

import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.PooledDataSource;

/**
 * c3p0's ActiveManagementCoordinator, which registers in the platform MBeanServer, with a call
 * that registers the C3P0Registry and every pool known to it once the server has started.
 * 
 */
public class ActiveManagementCoordinator extends com.mchange.v2.c3p0.management.ActiveManagementCoordinator {

	public ActiveManagementCoordinator() throws Exception {
		super();
	}

	/**
	 * Registers the C3P0Registry MBean and a MBean for each pool in C3P0Registry.
	 */
	public void onServerStartupComplete() {
		attemptManageC3P0Registry();
		for (Object pooledDataSource : C3P0Registry.getPooledDataSources()) {
			attemptManagePooledDataSource((PooledDataSource) pooledDataSource);
		}
	}
}
