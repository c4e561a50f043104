/*
 * Computes 1000 cosines and discards them, giving CPU-bound work to monitor.
 */
package fr.m2m.tests;

public class TestPerfSample
{
	public static void algo1()
	{
		final int COUNT=1000;
		for(int i=0;i<COUNT;i++) {
			double x = (i*1000) / Math.PI;
			Math.cos(x);
		}
	}
}
