/*
 * Runs TestFPGA on an emulated Salamander with two firmwares and two settings files chosen through
 * system properties, then checks the full log file and the filtered console. The log must hold the
 * end marker, the iteration count and 20 frames. Every console line must contain '@'. A second
 * part drives a HAL directly, opening the firmware twice so that the device's refusal reaches the
 * Salamander handling.
 */
package fr.m2m.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.m2m.hal.CaptureHalApiProvider;
import fr.m2m.hal.IHAL;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class TestFPGATest
{
	@Test
	public void salamanderWithSettingsLogsEveryLineAndShowsTheMarkedOnes() throws Exception
	{
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setOut(new PrintStream(console, true));
		String ref = "home/tmp/HALSettings_Ref/";
		System.setProperty("PLATFORM", "Salamander_64x128");
		System.setProperty("EMULATION", "true");
		System.setProperty("FIRMWARE1", "Standard");
		System.setProperty("FIRMWARE2", "TFM");
		System.setProperty("ITERATION_COUNT", "4");
		System.setProperty("USE_POWER_MANAGEMENT", "true");
		System.setProperty("USE_SETTINGS", "true");
		System.setProperty("SETTINGS_FILE1", ref + "Salamander_64x128/Standard/Default/HAL_fullSettingsData.xml");
		System.setProperty("SETTINGS_FILE2", ref + "Gekko/TFM/Default/HAL_fullSettingsData.xml");
		System.setProperty("LOGFILE", "target/fpga-test.log");
		System.setProperty("BREAK_ON", "DPC_Session_GenericError");
		TestFPGA.main(new String[0]);
		
		String log = Files.readString(Paths.get("target/fpga-test.log"));
		assertTrue(log.contains("@ END OF TEST"));
		assertTrue(log.contains("@ # 4 iterations"));
		assertTrue(log.contains("@ # 0 (0.00%) {DPC_NoDisplayFrame}"));
		assertFalse(log.contains("FATAL ERROR"));
		// Splitting on the marker yields one more piece than there are occurrences.
		assertEquals(20, log.split("Frame #").length - 1);
		// Each console line must carry '@', as TeeOutputStreamCond would only let such lines
		// through.
		for (String line: console.toString().split("\n")) assertTrue(line, line.contains("@"));
		assertTrue(console.toString().contains("@ END OF TEST"));
		
		// The hook hands on the status of each opening: the device refuses a second one
		System.setIn(new ByteArrayInputStream(new byte[1]));
		IHAL hal = CaptureHalApiProvider.getHAL();
		// Null folders are accepted here because CaptureHal.initialize does not read them.
		hal.initialize(null, null, null, EnumPlatform.SALAMANDER_EMU, EnumMuxUS.MUX_64x128);
		hal.selectFirmware(EnumFirmwareCategory.STANDARD);
		hal.openFirmware();
		// The first opening succeeds; the second finds a session open, so the device returns
		// DPC_Session_GenericError, which goes to PlatformSalamander.
		hal.openFirmware();
		// The expected line differs from the one that dispatchSessionErrorCode prints itself.
		assertTrue(console.toString().contains("@ DPC_Session_GenericError occured !"));
	}
}
