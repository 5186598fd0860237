/*
 * Starts the example Tomcat and checks that the platform MBeanServer then holds the C3P0Registry
 * MBean and exactly one PooledDataSource MBean named example.
 */
package com.valvirex.gid.platform.management.c3p0;

import static org.junit.Assert.assertEquals;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import com.valvirex.gid.tomcat.ExampleTomcat;

import org.junit.Test;

/** The listener in the example's Tomcat 6 server, where c3p0 itself registers nothing. */
public class C3P0JmxRegistrationListenerTest {

    @Test
    public void registryAndPoolAreInThePlatformMBeanServerAfterStart() throws Exception {
        ExampleTomcat tomcat = new ExampleTomcat();
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            assertEquals(1, server.queryNames(new ObjectName("com.mchange.v2.c3p0:type=C3P0Registry"), null).size());
            // The trailing * lets the pool's name carry further key properties.
            assertEquals(1, server.queryNames(new ObjectName("com.mchange.v2.c3p0:type=PooledDataSource,name=example,*"), null).size());
        } finally {
            // Stopped in finally, so a failed check still shuts the server down.
            tomcat.stop();
        }
    }
}
