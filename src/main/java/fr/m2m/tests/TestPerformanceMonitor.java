/*
 * Initializes the HAL for the Salamander emulator with a 64x128 mux and obtains its performance
 * monitor. It registers TestPerfSample.algo1 by class and method name, then prints the statistics
 * collected between start and stop around a loop of calls.
 */
package fr.m2m.tests;

import fr.m2m.hal.CaptureHalApiProvider;
import fr.m2m.hal.IHAL;
import fr.m2m.hal.IPerformanceMonitoring;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;

import java.io.File;

public class TestPerformanceMonitor
{

	public static void main(String[] args) throws ClassNotFoundException, NoSuchMethodException, SecurityException {
		IHAL hal = CaptureHalApiProvider.getHAL();
		File halFolder = new File(System.getenv("GEK_APP_HOME"), "HAL");
		
		hal.initialize(halFolder, halFolder, halFolder, EnumPlatform.SALAMANDER_EMU, EnumMuxUS.MUX_64x128);
		
		TestPerformanceMonitor.pm = hal.getPerformanceMonitoring();
		// add method to monitor
		pm.decorateClass("fr.m2m.tests.TestPerfSample", "algo1", null);           
		
		pm.start();
		testperf();
		pm.stop();
		pm.printStat();
		
	}

    /**
     * 10000 calls of algo1, each doing 1000 cosines, make ten million evaluations in the monitored
     * window.
     */
    private static void testperf() {
    	final int COUNT=10000;
		for(int i=0;i<COUNT;i++) {
			TestPerfSample.algo1();
		}
	}
    
	private static IPerformanceMonitoring pm;
    private static final boolean performanceMonitoringEnabled = "true".equals(System.getProperty("PerformanceMonitoringEnabled"));   
}
