/*
 * Each getHAL call returns a new CaptureHal that still needs initialize.
 */
package fr.m2m.hal;

public class CaptureHalApiProvider
{
	public static IHAL getHAL()
	{
		return new CaptureHal();
	}
}
