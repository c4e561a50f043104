/*
 * Runs TestHALSettings against settings folders under the GEK_APP_HOME directory and checks its
 * PASS and FAIL lines. The first test runs the default products. The second builds a reference
 * whose XML no longer matches its stored binary, so the comparison must report a difference.
 */
package fr.m2m.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestHALSettingsTest
{
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * System.getenv returns null when the variable is unset, and Paths.get then throws, so the
	 * test class cannot be instantiated.
	 */
	private final Path home = Paths.get(System.getenv("GEK_APP_HOME"));
	
	@Before
	public void setUp() {System.setOut(new PrintStream(out, true));}
	
	@After
	public void tearDown() {System.clearProperty("PLATFORM");}
	
	@Test
	public void allProductsPass() throws Exception
	{
		TestHALSettings.main(new String[0]);
		
		String log = out.toString();
		// Counts the "[PASS] Default" lines, which must be exactly two.
		assertEquals(log, 2, log.split("\\[PASS\\] Default").length - 1);
		assertTrue(log.contains("[PASS] All test done !"));
		assertTrue(Files.exists(home.resolve("tmp/HALSettings_Cur/Gekko/TFM/Default/HAL_settings.bin")));
	}
	
	@Test
	public void changedSettingFails() throws Exception
	{
		Path ref = home.resolve("tmp/HALSettings_Ref/Salamander_64x128/Standard/Default");
		// createDirectories accepts an existing folder and REPLACE_EXISTING overwrites the copy,
		// so the test can be rerun.
		Path changed = Files.createDirectories(home.resolve("tmp/HALSettings_Cur/ChangedRef"));
		Files.copy(ref.resolve("HAL_settings.bin"), changed.resolve("HAL_settings.bin"), StandardCopyOption.REPLACE_EXISTING);
		// Every value="40" becomes 41 while the binary stays as copied, so settings built from
		// this XML cannot match it.
		Files.writeString(changed.resolve("HAL_fullSettingsData.xml"),
				Files.readString(ref.resolve("HAL_fullSettingsData.xml")).replace("value=\"40\"", "value=\"41\""));
		System.setProperty("PLATFORM", "Salamander_64x128");
		System.setProperty("FIRMWARE", "Standard");
		System.setProperty("SETTINGS_REF", "tmp/HALSettings_Cur/ChangedRef");
		System.setProperty("SETTINGS_CUR", "tmp/HALSettings_Cur/ChangedCur");
		TestHALSettings.main(new String[0]);
		
		assertTrue(out.toString(), out.toString().contains("[FAIL] tmp/HALSettings_Cur/ChangedRef"));
		assertTrue(out.toString().contains("Result: different"));
	}
}
