package fr.m2m.hal;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.exceptions.HALException;

import java.util.LinkedHashMap;
import java.util.Map;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

/**
 * Javassist rewrites a decorated method so that each of its calls hands its time to record().
 * A class is defined once per JVM: decorate it before anything loads it.
 */
public class PerformanceMonitoring implements IPerformanceMonitoring
{
	/** By method: {call count, total time in ns}. */
	private static final Map<String, long[]> STATS = new LinkedHashMap<>();
	/**
	 * Volatile so decorated methods on any thread see start and stop without locking STATS.
	 */
	private static volatile boolean started;
	
	public void decorateClass(String className, String methodName, String[] paramTypes)
			throws ClassNotFoundException, NoSuchMethodException
	{
		ClassPool pool = ClassPool.getDefault();
		CtClass target;
		CtClass[] params;
		try
		{
			target = pool.get(className);
			// Javassist turns null paramTypes into an empty array, which selects a method without
			// parameters.
			params = pool.get(paramTypes);
		}
		catch (NotFoundException e) {throw new ClassNotFoundException(e.getMessage());}
		
		String method = className + "." + methodName;
		try
		{
			CtMethod ctMethod = target.getDeclaredMethod(methodName, params);
			// The code inserted after the body reads this local set before it; only normal returns
			// reach record(), so a call that throws is not counted.
			ctMethod.addLocalVariable("startNs", CtClass.longType);
			ctMethod.insertBefore("startNs = System.nanoTime();");
			ctMethod.insertAfter("fr.m2m.hal.PerformanceMonitoring.record(\"" + method + "\", startNs);");
			target.toClass();
		}
		catch (NotFoundException e) {throw new NoSuchMethodException(method);}
		catch (CannotCompileException e) {throw new HALException(e);}
		synchronized (STATS) {STATS.put(method, new long[2]);}
	}
	
	/** Called by the decorated methods. */
	public static void record(String method, long startNs)
	{
		if (!started) return;
		long elapsedNs = System.nanoTime() - startNs;
		synchronized (STATS)
		{
			long[] stat = STATS.get(method);
			stat[0]++;
			stat[1] += elapsedNs;
		}
	}
	
	public void start() {started = true;}
	
	public void stop() {started = false;}
	
	public void printStat()
	{
		synchronized (STATS)
		{
			STATS.forEach((method, stat) -> LogSettings.printLn(String.format("%s  calls=%d  total=%.3f ms  mean=%.6f ms",
					method, stat[0], stat[1] / 1e6, stat[1] / 1e6 / Math.max(stat[0], 1))));
		}
	}
}
