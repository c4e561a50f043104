/*
 * CaptureHal opens sessions by these names and writes their ordinals into settings images.
 */
package fr.m2m.hal.fw;

public enum EnumFirmwareCategory
{
	STANDARD, TFM, ATFM
}
