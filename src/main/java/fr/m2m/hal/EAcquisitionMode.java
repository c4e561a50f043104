/*
 * The mode passed to start; AcquisitionEngine does not read it.
 */
package fr.m2m.hal;

public enum EAcquisitionMode
{
	VISUALIZATION
}
