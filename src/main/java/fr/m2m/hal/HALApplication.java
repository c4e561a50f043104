/*
 * Runs one acquisition session through the HAL and logs timings and frame contents. Paths come
 * from the GEK_APP_HOME environment variable, and platform, firmware and settings folder come from
 * system properties. The calls run in a fixed order: initialize, selectFirmware, openFirmware,
 * loadSettings and configure, start visualization acquisition, read 30 frames, stop,
 * closeFirmware, unselectFirmware. Select, open and configure are each timed with the same Chrono,
 * restarted before each step.
 */
package fr.m2m.hal;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.tests.TestHALSettings;

import java.io.File;
import java.io.IOException;

public class HALApplication
{
	
	public static void main(String[] args) throws IOException
	{
		IHAL hal = CaptureHalApiProvider.getHAL();
		
		File gekImpact3AppDir = new File(System.getenv("GEK_APP_HOME"));
		EnumPlatform platform = TestHALSettings.getPlatform(System.getProperty("PLATFORM"));
		EnumMuxUS muxUs = TestHALSettings.getMuxUs(System.getProperty("PLATFORM"));
		EnumFirmwareCategory firmware = TestHALSettings.getFirmwareCategory(System.getProperty("FIRMWARE"));
		String settingsRef = System.getProperty("SETTINGS_REF");
		File settingsDir = new File(gekImpact3AppDir, settingsRef);
		File settingsFile = new File(settingsDir, "HAL_fullSettingsData.xml");
		File halHomeDir = new File(gekImpact3AppDir, "HAL");
		// The same HAL folder is passed for all three directory arguments, under GEK_APP_HOME/HAL.
		hal.initialize(halHomeDir, halHomeDir, halHomeDir, platform, muxUs);
		
		LogSettings.Chrono chrono = new LogSettings.Chrono();
		
		// | Select firmware |
		chrono.start();
		hal.selectFirmware(firmware);
		chrono.stop();
		LogSettings.printLn("SelectFirmware" + chrono.getDeltaMsStr(""));
		
		// | Open |
		chrono.start();
		hal.openFirmware();
		chrono.stop();
		LogSettings.printLn("OpenFirmware" + chrono.getDeltaMsStr(""));
		
		// | Configure |
		IFullSettingsData fullSettingsData = hal.loadSettings(settingsFile);
		chrono.start();
		hal.configure(fullSettingsData);
		chrono.stop();
		LogSettings.printLn("Configure" + chrono.getDeltaMsStr(""));
		
		// | Acquire |
		IAcquisitionEngine acquisitionEngine = hal.getAcquisitionEngine();
		acquisitionEngine.start(EAcquisitionMode.VISUALIZATION);
		
		// Pre-decrement runs the body for frameCount 29 down to 0, so 30 times. Setting frameCount
		// to 0 on a bad frame makes the next --frameCount give -1 and ends the loop.
		for(int frameCount=30; --frameCount>=0;)
		{
			// | Wait for next frame to be ready |
			long timeoutTs = System.currentTimeMillis();
			while (!acquisitionEngine.hasDataReady() && System.currentTimeMillis()-timeoutTs<5000) sleep(50);
			
			// The lock is taken even when the 5 s wait ran out without data ready.
			IFrame visualizationFrame = acquisitionEngine.lockVisualizationData();
			// The first 4-byte word must equal this constant for the frame to count as valid. The
			// frame number is read at byte offset 16 and the time at offset 32.
			if (visualizationFrame.getBufferView(0, 4).getInt() != 0xFFCEACEA)
			{
				LogSettings.printLn("[FAIL] Bad frame !");
				frameCount = 0;
			}
			else LogSettings.printLn("Frame #" + visualizationFrame.getBufferView(16, 4).getInt() + "  time=" +
					visualizationFrame.getBufferView(32, 4).getInt());
			
			// Releases the frame locked above before the next lock; the 500 ms pause spaces out
			// the 30 reads.
			acquisitionEngine.unlockVisualizationData();
			sleep(500);
		}
		
		acquisitionEngine.stop();
		
		// | Close |
		hal.closeFirmware();
		hal.unselectFirmware();
		
	}
	
	/**
	 * Wraps InterruptedException in an unchecked exception, so an interrupt ends the run.
	 */
	private static void sleep(int time)
	{
		try {Thread.sleep(time);}
		catch (InterruptedException e) {throw new RuntimeException(e);}
	}
	
}
