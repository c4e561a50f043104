package fr.cea.impact.core;

/**
 * Stand-in for the logging of CEA's Impact framework (outside code, not served by any registry):
 * only the members that the HAL and its test programs call.
 */
public class LogSettings
{
	/** Prints on the System.out of the moment (TestFPGA replaces it). */
	public static void printLn(String message)
	{
		System.out.println(message);
	}
	
	/** Measures the delay between start() and stop(). */
	public static class Chrono
	{
		private long startNs;
		private long stopNs;
		
		public void start() {startNs = System.nanoTime();}
		
		public void stop() {stopNs = System.nanoTime();}
		
		public double getDeltaMs() {return (stopNs - startNs) / 1e6;}
		
		public String getDeltaMsStr(String prefix) {return prefix + String.format(" : %.3f ms", getDeltaMs());}
	}
}
