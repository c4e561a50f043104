package fr.m2m.tests;

public class TestPerfSample
{
	public static void algo1()
	{
		final int COUNT=1000;
		for(int i=0;i<COUNT;i++) {
			double x = (i*1000) / 3.141592653589793d;
			Math.cos(x);
		}
	}
}
