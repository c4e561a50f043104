package fr.m2m.hal;

/** Times the calls of decorated methods. */
public interface IPerformanceMonitoring
{
	/**
	 * Instruments a method that is not loaded yet.
	 * @param paramTypes the names of its parameter types, null for none
	 */
	void decorateClass(String className, String methodName, String[] paramTypes)
			throws ClassNotFoundException, NoSuchMethodException;
	
	/** Calls are recorded between start() and stop(). */
	void start();
	
	/**
	 * Calls after stop are not counted; the counts so far are kept.
	 */
	void stop();
	
	/** Prints for each decorated method its call count, total and mean time. */
	void printStat();
}
