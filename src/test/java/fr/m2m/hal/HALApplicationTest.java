/*
 * Runs HALApplication.main with the platform and firmware set through system properties, then
 * checks what it printed. setUp redirects System.out to a buffer before each test.
 */
package fr.m2m.hal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import fr.m2m.hal.exceptions.HALException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

public class HALApplicationTest
{
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	
	@Before
	public void setUp()
	{
		System.setOut(new PrintStream(out, true));
		System.setProperty("PLATFORM", "Salamander_64x128");
		System.setProperty("FIRMWARE", "Standard");
	}
	
	@Test
	public void acquiresThirtyFramesThatRise() throws Exception
	{
		System.setProperty("SETTINGS_REF", "tmp/HALSettings_Ref/Salamander_64x128/Standard/Default");
		HALApplication.main(new String[0]);
		
		Matcher frame = Pattern.compile("Frame #(\\d+)  time=(\\d+)").matcher(out.toString());
		// Starting both at -1 lets a first frame numbered 0 at time 0 pass the strictly rising
		// check.
		int count = 0, lastNumber = -1, lastTime = -1;
		while (frame.find())
		{
			int number = Integer.parseInt(frame.group(1)), time = Integer.parseInt(frame.group(2));
			// Number and time must both rise strictly, so a frame seen twice fails; the matched
			// text becomes the failure message.
			assertTrue(frame.group(), number > lastNumber && time > lastTime);
			lastNumber = number;
			lastTime = time;
			count++;
		}
		assertEquals(30, count);
		assertFalse(out.toString().contains("[FAIL]"));
	}
	
	@Test
	public void missingSettingsFileIsNamed()
	{
		// The reference folder has no settings XML, so loading must throw a HALException that
		// names the missing path.
		System.setProperty("SETTINGS_REF", "tmp");
		HALException e = assertThrows(HALException.class, () -> HALApplication.main(new String[0]));
		assertTrue(e.getMessage(), e.getMessage().contains("tmp/HAL_fullSettingsData.xml"));
	}
}
