/*
 * Checks the performance monitor obtained from a new HAL. The STATS map and started flag are
 * static in PerformanceMonitoring, so this monitor reports what TestPerformanceMonitor.main
 * recorded.
 */
package fr.m2m.tests;

import static org.junit.Assert.assertEquals;

import fr.m2m.hal.CaptureHalApiProvider;
import fr.m2m.hal.IPerformanceMonitoring;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TestPerformanceMonitorTest
{
	private final IPerformanceMonitoring monitor = CaptureHalApiProvider.getHAL().getPerformanceMonitoring();
	
	@Test
	public void countsTheCallsWhileStarted() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		TestPerformanceMonitor.main(new String[0]);
		TestPerfSample.algo1();
		monitor.printStat();
		
		String[] lines = out.toString().split("\n");
		// Both lines report 10000 calls for algo1, so the extra call made after main is not
		// counted.
		assertEquals(2, lines.length);
		for (String line: lines) assertEquals(line, 0, line.indexOf("fr.m2m.tests.TestPerfSample.algo1  calls=10000  total="));
	}
	
	@Test(expected = NoSuchMethodException.class)
	public void missingMethodIsRefused() throws Exception
	{
		// A method the class does not declare must surface as NoSuchMethodException; a null
		// paramTypes stands for no parameters.
		monitor.decorateClass("fr.m2m.tests.TestPerfSample", "algo2", null);
	}
}
