/*
 * Measures how long server startup takes: start records the time and how many instances to wait
 * for, and each incrementInstancesStarted call counts one instance. The call that brings the count
 * up to the expected number prints the elapsed seconds, once.
 */
package com.evleren.panel.framework.manager;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EquinoxStartupManager {
    private static final Logger logger = LoggerFactory.getLogger(EquinoxStartupManager.class);
    private static int instancesExpected = 0;
    private static int instancesStarted = 0;
    private static long startTime = 0; 
    private static boolean startupReported = false;
    
    public static void start(int instances) throws IOException {        
        instancesStarted=0;
        startTime=System.currentTimeMillis();
        instancesExpected=instances;
    }
    
    public synchronized static void incrementInstancesStarted() {
    	//startup completed on last instance starting
        instancesStarted++;
        logger.debug("Incrementing the number of started equinox instances to "+instancesStarted);
        // startupReported is never cleared, so only the first time the count is reached prints. If
        // the expected count is zero, the first increment reports; integer division makes 2999 ms
        // show as 2 seconds.
        if (!startupReported && instancesStarted >= instancesExpected) {
            long startTimeSeconds = (System.currentTimeMillis()-startTime)/1000;
            System.out.println("Server Startup Complete");
            System.out.println("Server startup completed in " + startTimeSeconds + " seconds");
            startupReported = true;
        }
    }
}
