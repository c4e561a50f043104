/*
 * Stress-tests the firmware by opening and closing it repeatedly, alternating two firmware
 * categories and, optionally, two settings files while counting session errors and timing each
 * open. Before the HAL is obtained, javassist inserts a call into
 * PlatformSalamander.dispatchSessionErrorCode that forwards each status name to
 * onDispatchSessionErrorCode. That call and the frame checks in the loop share the static
 * sessionErrorMap counters and the sessionErrorBreakSet pause list. Stats print every ten
 * iterations and once at the end, and a fatal exception is reported only after those final stats.
 */
package fr.m2m.tests;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.CaptureHalApiProvider;
import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.IAcquisitionEngine;
import fr.m2m.hal.IFrame;
import fr.m2m.hal.IHAL;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.tests.tools.TeeOutputStreamCond;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javassist.ClassPool;
import javassist.CtClass;

public class TestFPGA
{
	
	public static void main(String[] args) throws IOException
	{
		testFPGA();
	}
	
	/**
	 * Sends both System.out and System.err into the same autoflushing tee stream, so later output
	 * from either stream goes to the console and to the log file.
	 */
	private static void intializeStdStreamToLogFile(String logFilename)
	{
		try
		{
			File logFolder = new File("log");
			if (!logFolder.exists()) logFolder.mkdirs();
			
			// First param writes to console, second param writes to file
			PrintStream ps = new PrintStream(new TeeOutputStreamCond(System.out, new FileOutputStream(logFilename)), true);
			
			// Set the streams
			System.setOut(ps);
			System.setErr(ps);
		}
		catch (FileNotFoundException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Constant names must match the status strings received from the injected hook exactly,
	 * because they are resolved with valueOf.
	 */
	private enum EDPCSessionError
	{
		DPC_Session_NoError,
		DPC_Session_FPGAError,
		DPC_Session_FPGA_DDRError,
		DPC_Session_GenericError,
		DPC_NoDisplayFrame,
		DPC_BadFrame
	}
	
	/**
	 * Error counts keyed by error; testFPGA seeds them with 0 so printStats also lists errors that
	 * never occurred.
	 */
	private static Map<EDPCSessionError, Integer> sessionErrorMap = new HashMap<>();
	/**
	 * Errors that pause the test until a key is pressed, filled from the BREAK_ON property.
	 */
	private static Set<EDPCSessionError> sessionErrorBreakSet = new HashSet<>();
	
	public static void onDispatchSessionErrorCode(String sessionError)
	{
		// Entry point for the injected code; an unknown status name makes valueOf throw
		// IllegalArgumentException.
		onDispatchSessionErrorCode(EDPCSessionError.valueOf(sessionError));
	}
	
	public static void onDispatchSessionErrorCode(EDPCSessionError sessionError)
	{
		// NoError returns before the breakpoint check, so it never pauses even when listed.
		// GenericError is not counted here but can still trigger a pause.
		switch (sessionError)
		{
			case DPC_Session_NoError: return;
			case DPC_Session_FPGAError:
			case DPC_Session_FPGA_DDRError:
			case DPC_NoDisplayFrame:
			case DPC_BadFrame:
			{
				// Increment the error counter
				Integer count = sessionErrorMap.getOrDefault(sessionError, 0);
				sessionErrorMap.put(sessionError, count+1);
				break;
			}
		}
		if (sessionErrorBreakSet.contains(sessionError))
		{
			LogSettings.printLn("@ ######################### BREAKPOINT #######################");
			LogSettings.printLn("@ " + sessionError.name() + " occured !");
			LogSettings.printLn("@ ############################################################");
			LogSettings.printLn("@ Press a key to continue ...");
			// Blocks the calling thread until one byte is read from standard input.
			try {System.in.read();} catch (IOException e) {throw new RuntimeException(e);}
		}
	}
	
	private static void testFPGA() throws IOException
	{
		File gekImpact3AppDir = new File(System.getenv("GEK_APP_HOME"));
		// EMULATION defaults to false and selects the *_EMU platform variant.
		boolean toEmu = Boolean.parseBoolean(System.getProperty("EMULATION", "false"));
		EnumPlatform platform = getPlatform(System.getProperty("PLATFORM"), toEmu);
		EnumMuxUS muxUs = getMuxUs(System.getProperty("PLATFORM"));
		EnumFirmwareCategory firmware1 = getFirmwareCategory(System.getProperty("FIRMWARE1"));
		EnumFirmwareCategory firmware2 = getFirmwareCategory(System.getProperty("FIRMWARE2"));
		// A negative ITERATION_COUNT makes the main loop run without end; a missing value makes
		// parseInt throw.
		int iterationCount = Integer.parseInt(System.getProperty("ITERATION_COUNT"));
		boolean usePowerManagement = Boolean.parseBoolean(System.getProperty("USE_POWER_MANAGEMENT"));
		boolean useSettings = Boolean.parseBoolean(System.getProperty("USE_SETTINGS"));
		String settingsFile1 = System.getProperty("SETTINGS_FILE1");
		String settingsFile2 = System.getProperty("SETTINGS_FILE2");
		String logFilename = System.getProperty("LOGFILE");
		// BREAK_ON is a comma-separated list of error names or ALL_ERROR; an empty list means no
		// pauses.
		String breakOn = System.getProperty("BREAK_ON", "");
		// An empty HAL_ROOT falls back to GEK_APP_HOME/HAL below.
		String hal_distrib = System.getProperty("HAL_ROOT", "");
		
		// Output is redirected only when LOGFILE is set; otherwise it stays on the console.
		if (logFilename != null)
		{
			intializeStdStreamToLogFile(logFilename);
			System.out.println("@");
		}
		
		// ---------------------------------------------------------------------
		//                            JAVASSIST Engine
		// ---------------------------------------------------------------------
		
		TestFPGA.decorateClass("fr.m2m.hal.platform.portable.salamander.PlatformSalamander", "dispatchSessionErrorCode", new String[]{"java.lang.String"},
				"fr.m2m.tests.TestFPGA.onDispatchSessionErrorCode(statusName);");
		
		// Loads the modified class now, before the HAL is obtained and the platform is used, so
		// the inserted call is active for the whole test.
		TestFPGA.commitAllClassDecoration();
		
		// ---------------------------------------------------------------------
		//                               Test Settings
		// ---------------------------------------------------------------------
		
		if (!breakOn.isEmpty())
		{
			// Example: "DPC_BadFrame, ALL_ERROR" is trimmed per item; ALL_ERROR adds every
			// constant, including NoError, which has no effect.
			String[] splitter = breakOn.split(",");
			for (String errorBreak: splitter)
			{
				errorBreak = errorBreak.trim();
				if (errorBreak.equalsIgnoreCase("ALL_ERROR"))
				{
					for (EDPCSessionError error: EDPCSessionError.values())
						sessionErrorBreakSet.add(error);
				}
				else sessionErrorBreakSet.add(EDPCSessionError.valueOf(errorBreak));
			}
		}
		
		// Frame errors get counters only when useSettings is true, since frames are read only
		// then. With useSettings false, the listed errors are FPGAError, FPGA_DDRError and
		// GenericError.
		for (EDPCSessionError error: EDPCSessionError.values())
			if (error != EDPCSessionError.DPC_Session_NoError &&
				(useSettings || (error != EDPCSessionError.DPC_BadFrame && error != EDPCSessionError.DPC_NoDisplayFrame)))
				sessionErrorMap.put(error, 0);
		
		LogSettings.printLn( "@Test on " + platform + "  " + muxUs
				+ "   Fw1=" + firmware1 + "  Fw2=" + firmware2
				+ " usePowerManagement=" + usePowerManagement);
		
		// ---------------------------------------------------------------------
		//                              HAL protocol
		// ---------------------------------------------------------------------
		File halHomeDir = hal_distrib.isEmpty()?new File(gekImpact3AppDir, "HAL"):new File(hal_distrib);
		// The HAL instance is obtained after the class decoration has been committed.
		IHAL hal = CaptureHalApiProvider.getHAL();
		
		hal.initialize(halHomeDir, halHomeDir, halHomeDir, platform, muxUs);
		hal.selectFirmware(firmware1);
		
		// Without power management, the firmware is powered on once here and off once after the
		// loop. With it, power is switched on each iteration before open and off after close.
		if (!usePowerManagement) hal.powerOnFirmware();
		int iteration = 0;
		double minDelay = Double.POSITIVE_INFINITY;
		double maxDelay = Double.NEGATIVE_INFINITY;
		double delaySum = 0;
		int statsPeriod = 10;
		
		LogSettings.Chrono chrono = new LogSettings.Chrono();
		String fatalMessage = null;
		
		try
		{
			// The loop also ends when any exception reaches the catch below.
			while (iterationCount<0 || iteration<iterationCount)
			{
				// | Open firmware and configure it |
				if (iteration%statsPeriod == 0)
				{
					System.err.println("@");
					LogSettings.printLn("[INFO] @Iteration #" + iteration + " to " + (iteration+statsPeriod) + " (of " + iterationCount + ") in progress...");
				}
				LogSettings.printLn("[INFO] Iteration #" + iteration);
				
				// The timed span covers power-on, when enabled, plus openFirmware; it feeds min,
				// max and sum.
				chrono.start();
				if (usePowerManagement) hal.powerOnFirmware();
				hal.openFirmware();
				chrono.stop();
				
				// | Update Stats |
				if (minDelay > chrono.getDeltaMs()) minDelay = chrono.getDeltaMs();
				if (maxDelay < chrono.getDeltaMs()) maxDelay = chrono.getDeltaMs();
				delaySum += chrono.getDeltaMs();
				
				// | Set and get frames |
				if (useSettings)
				{
					IFullSettingsData fullSettingsData = hal.loadSettings(new File(iteration%2==0?settingsFile1:settingsFile2));
					hal.configure(fullSettingsData);
					IAcquisitionEngine acquisitionEngine = hal.getAcquisitionEngine();
					acquisitionEngine.start(EAcquisitionMode.VISUALIZATION);
					
					// Post-decrement runs the body 5 times. Setting frameCount to 0 makes the next
					// 0-->0 test false and ends the loop.
					for (int frameCount=5; frameCount-->0;)
					{
						// | Wait for next frame to be ready |
						long timeoutTs = System.currentTimeMillis();
						while (!acquisitionEngine.hasDataReady() && System.currentTimeMillis()-timeoutTs<5000) sleep(5);
						
						IFrame visualizationFrame = acquisitionEngine.lockVisualizationData();
						if (visualizationFrame == null)
						{
							LogSettings.printLn("##############################################");
							LogSettings.printLn("No display frame (Timeout 5s)!");
							LogSettings.printLn("##############################################");
							frameCount = 0;
							TestFPGA.onDispatchSessionErrorCode(EDPCSessionError.DPC_NoDisplayFrame);
						}
						else if (visualizationFrame.getBufferView(0, 4).getInt() != 0xFFCEACEA)
						{
							LogSettings.printLn("##############################################");
							LogSettings.printLn("[FAIL] Bad frame !");
							LogSettings.printLn("##############################################");
							frameCount = 0;
					        TestFPGA.onDispatchSessionErrorCode(EDPCSessionError.DPC_BadFrame);
						}
						else LogSettings.printLn("Frame #" + visualizationFrame.getBufferView(16, 4).getInt(0) + "  time=" +
								visualizationFrame.getBufferView(32, 4).getInt(0));
						
						// Unlocks only when a frame was actually locked.
						if (visualizationFrame != null) acquisitionEngine.unlockVisualizationData();
					}
					
					acquisitionEngine.stop();
				}
				
				// | Close firmware  |
				hal.closeFirmware();
				
				if (usePowerManagement) hal.powerOffFirmware();
				hal.unselectFirmware();
				// After iteration 0 (even) this selects firmware2 for iteration 1, and after
				// iteration 1 (odd) it selects firmware1 again.
				hal.selectFirmware(iteration%2==0?firmware2:firmware1);
				iteration++;
				
				// | Stats |
				if (iteration%statsPeriod == 0) printStats(iteration, minDelay, maxDelay, delaySum);
			}
			
			if (!usePowerManagement)
				hal.powerOffFirmware();
		}
		catch (Throwable e)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("@--------------------------------------------------------------------------------");
			sb.append("@------------------------------- FATAL ERROR ------------------------------------");
			sb.append("@--------------------------------------------------------------------------------");
			sb.append("@ Fail to communicate with firmware !");
			// Adds an "@" marker to the start of each following stack trace line.
			sb.append("@ " + generateStackTrace(e).replaceAll("\n", "\n@"));
			sb.append("@--------------------------------------------------------------------------------");
			fatalMessage = sb.toString();
		}
		// Print stats
		System.out.println("@");
		System.out.println("@");
		System.out.println("@ END OF TEST");
		System.out.println("@");
		// With zero completed iterations, the percentages and the average divide by zero in double
		// arithmetic and print as NaN, while min and max print as Infinity.
		printStats(iteration, minDelay, maxDelay, delaySum);
		
		if (fatalMessage != null) System.out.println(fatalMessage);
		
		System.out.flush();
		System.err.flush();
	}
	
	/**
	 * Renders the full stack trace of e, including causes, into a string.
	 */
	private static String generateStackTrace(Throwable e)
	{
		final StringWriter stringWriter = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(stringWriter);
		e.printStackTrace(printWriter);
		printWriter.close();
		return stringWriter.toString();
	}
	
	/**
	 * Percentage is value*100/iteration; for example, 3 errors over 20 iterations prints 15.00%.
	 * Delays are measured in ms and printed in seconds. Error lines appear in HashMap iteration
	 * order.
	 */
	private static void printStats(int iteration, double minDelay, double maxDelay, double delaySum)
	{
		System.out.println("@--------------------------------------------------------------------------------");
		System.out.println("@ # " + iteration + " iterations");
		sessionErrorMap.forEach((error, value) ->
				System.out.println("@ # " + value + " (" + String.format("%.2f", value * 100.0 / iteration) + "%) {" + error.name() + "}"));
		System.out.println("@--------------------------------------------------------------------------------");
		System.out.println("@ OpenSession delay:");
		System.out.println(String.format("@  # Min: %.2fs", minDelay / 1000));
		System.out.println(String.format("@  # Max: %.2fs", maxDelay / 1000));
		System.out.println(String.format("@  # Avg: %.2fs", delaySum / 1000 / iteration));
		System.out.println("@--------------------------------------------------------------------------------");
	}
	
	private static void sleep(int time)
	{
		try {Thread.sleep(time);}
		catch (InterruptedException e) {throw new RuntimeException(e);}
	}
	
	// =====================================================================
	//                                  HELPER
	// =====================================================================
	
	private static EnumPlatform getPlatform(String platformStr, boolean toEmu)
	{
		// All three Salamander layouts map to the same platform; they differ only in getMuxUs. A
		// null name makes the String switch throw NullPointerException.
		switch (platformStr)
		{
			case "Gekko": return toEmu ? EnumPlatform.GEKKO_EMU : EnumPlatform.GEKKO;
			case "Mantis": return toEmu ? EnumPlatform.MANTIS_EMU : EnumPlatform.MANTIS;
			case "Panther": return toEmu ? EnumPlatform.PANTHER_EMU : EnumPlatform.PANTHER;
			case "Salamander_64x128": return toEmu ? EnumPlatform.SALAMANDER_EMU : EnumPlatform.SALAMANDER;
			case "Salamander_32x128": return toEmu ? EnumPlatform.SALAMANDER_EMU : EnumPlatform.SALAMANDER;
			case "Salamander_64x64": return toEmu ? EnumPlatform.SALAMANDER_EMU : EnumPlatform.SALAMANDER;
			default: throw new UnsupportedOperationException();
		}
	}
	
	private static EnumMuxUS getMuxUs(String platformStr)
	{
		// Uses the same PLATFORM names as getPlatform; any other name throws
		// UnsupportedOperationException.
		switch (platformStr)
		{
			case "Gekko": return EnumMuxUS.MUX_64x64;
			case "Mantis": return EnumMuxUS.MUX_16x64;
			case "Panther": return EnumMuxUS.MUX_128x128;
			case "Salamander_64x128": return EnumMuxUS.MUX_64x128;
			case "Salamander_32x128": return EnumMuxUS.MUX_32x128;
			case "Salamander_64x64": return EnumMuxUS.MUX_64x64;
			default: throw new UnsupportedOperationException();
		}
	}
	
	private static EnumFirmwareCategory getFirmwareCategory(String firmwareStr)
	{
		// Accepted FIRMWARE1 and FIRMWARE2 values are the exact case labels; any other name throws
		// UnsupportedOperationException.
		switch (firmwareStr)
		{
			case "Standard": return EnumFirmwareCategory.STANDARD;
			case "TFM": return EnumFirmwareCategory.TFM;
			case "ATFM": return EnumFirmwareCategory.ATFM;
			default: throw new UnsupportedOperationException();
		}
	}
	
	// =====================================================================
	//                        JAVASSIST INTERCEPTOR
	// =====================================================================
	
	
	// Javassist
	private static final ClassPool CLASS_POOL = ClassPool.getDefault();
	/**
	 * Caches one CtClass per class name, so several methods of a class are edited on the same
	 * object and committed together.
	 */
	private static final Map<String, CtClass> decorateClasses = new HashMap<>();
	
	/**
	 * Inserts the given source at the start of the named method, which is found by its parameter
	 * type names. Any javassist failure is rethrown unchecked. Changes take effect only after
	 * commitAllClassDecoration.
	 */
	private static void decorateClass(String classname, String methodName, String[] paramTypes, String content)
	{
		try
		{
			CtClass[] pTypes = null;
			
			if (paramTypes != null)
			{
				pTypes = new CtClass[paramTypes.length];
				for (int i=0; i<paramTypes.length; i++) pTypes[i] = CLASS_POOL.get(paramTypes[i]);
			}
			
			CtClass target = decorateClasses.get(classname);
			if (target == null)
			{
				target = CLASS_POOL.get(classname);
				decorateClasses.put(classname, target);
			}
			target.getDeclaredMethod(methodName, pTypes).insertBefore(content);
			
		} catch (Throwable e) {throw new RuntimeException(e);}
	}
	
	private static void commitAllClassDecoration()
	{
		try
		{
			for (CtClass ctClass: decorateClasses.values())
			{
				// Detaches each class from the pool and then loads its modified bytecode with
				// toClass. The cache is cleared afterwards, so a later decoration starts from a
				// fresh lookup.
				ctClass.detach();
				ctClass.toClass();
			}
			decorateClasses.clear();
			
		} catch (Throwable e) {throw new RuntimeException(e);}
	}
	
}
