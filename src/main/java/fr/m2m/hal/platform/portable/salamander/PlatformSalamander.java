package fr.m2m.hal.platform.portable.salamander;

import fr.cea.impact.core.LogSettings;

/**
 * The Salamander platform's handling of session statuses.
 * Loaded only when the HAL is initialized on Salamander: TestFPGA decorates it before.
 */
public class PlatformSalamander
{
	/** Called at each firmware opening with the session status that the device reports. */
	public void dispatchSessionErrorCode(String statusName)
	{
		// Any other status, null included, is logged as an error.
		if (!"DPC_Session_NoError".equals(statusName)) LogSettings.printLn("[ERROR] Salamander session: " + statusName);
	}
}
