/*
 * Regression test that regenerates HAL settings binaries from XML definitions and checks them byte
 * for byte against reference HAL_settings.bin files. main runs in one of two modes: a single
 * configuration named by system properties, or a walk over a reference tree whose first two folder
 * levels name the platform and the firmware category. For each configuration, testConfig reads the
 * settings id from the reference binary, drives the HAL through a full initialize-to-terminate
 * session to export fresh settings, then compares the two files and logs PASS or FAIL.
 * GEK_APP_HOME roots every path, including the HAL folder.
 */
package fr.m2m.tests;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.CaptureHalApiProvider;
import fr.m2m.hal.IHAL;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Stack;

public class TestHALSettings 
{
	public static void main(String[] args) throws IOException {
		IHAL hal = CaptureHalApiProvider.getHAL();
		// The PLATFORM property alone selects single-config mode. FIRMWARE, SETTINGS_REF and
		// SETTINGS_CUR must then also be set, because each is passed on without a null check.
		if (System.getProperty("PLATFORM") != null) testOneConfigOnly(hal);
		else testAllConfigs(hal);
	}

	private static void testAllConfigs(IHAL hal) throws IOException {
		File homeDir = new File(System.getenv("GEK_APP_HOME"));
		File inRoot = new File(homeDir,"tmp/HALSettings_Ref");
		File outRoot = new File(homeDir,"tmp/HALSettings_Cur");
		TestAll(hal, inRoot, outRoot);
	}

	/**
	 * Test un seul produit, défini par les propriétés système PLATFORM et FIRMWARE
	 *     En entrée  -> GEK_APP_HOME/SETTINGS_REF
	 *     En sortie  -> GEK_APP_HOME/SETTINGS_CUR
	 *     
	 * @param hal
	 * @throws IOException
	 */
	public static void testOneConfigOnly(IHAL hal) throws IOException {
		File homeDir = new File(System.getenv("GEK_APP_HOME"));
		// The same PLATFORM value drives both the platform and the mux lookup, so
		// Salamander_32x128 yields SALAMANDER_EMU with MUX_32x128.
		EnumPlatform platform = getPlatform(System.getProperty("PLATFORM"));
		EnumMuxUS muxus = getMuxUs(System.getProperty("PLATFORM"));
		EnumFirmwareCategory firmwareCategory = getFirmwareCategory(System.getProperty("FIRMWARE"));
		// SETTINGS_REF serves both as the log label and as the reference folder relative to
		// GEK_APP_HOME.
		String label = System.getProperty("SETTINGS_REF");
		String outFolderSettings = System.getProperty("SETTINGS_CUR");
		File ref = new File(homeDir, label);
		File cur = new File(homeDir, outFolderSettings);
		testConfig(hal, platform, muxus, firmwareCategory, label, ref, cur);
	}
	
	/**
	 * Maps a platform folder or property name to the emulated platform. Any other name throws
	 * UnsupportedOperationException, and a null name throws NullPointerException from the string
	 * switch.
	 */
	public static EnumPlatform getPlatform(String platform) {
		switch(platform) {
			case "Gekko"              : return EnumPlatform.GEKKO_EMU;
			case "Mantis"             : return EnumPlatform.MANTIS_EMU;
			case "Salamander_64x128"  :
			case "Salamander_64x64"   :
			// The three Salamander variants share one platform and differ only in the mux that
			// getMuxUs returns.
			case "Salamander_32x128"  : return EnumPlatform.SALAMANDER_EMU;
			case "Panther"            : return EnumPlatform.PANTHER_EMU;
		}
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Accepts the same names as getPlatform, since both are called with the same string.
	 */
	public static EnumMuxUS getMuxUs(String platform) {
		switch(platform) {
			case "Gekko"              : return EnumMuxUS.MUX_64x64;
			case "Mantis"             : return EnumMuxUS.MUX_16x64;
			case "Salamander_64x128"  : return EnumMuxUS.MUX_64x128;
			case "Salamander_64x64"   : return EnumMuxUS.MUX_64x64;
			case "Salamander_32x128"  : return EnumMuxUS.MUX_32x128;
			case "Panther"            : return EnumMuxUS.MUX_128x128;
		}
		throw new UnsupportedOperationException();
	}
	
	
	/**
	 * Names are matched case-sensitively; an unknown name aborts the run with
	 * UnsupportedOperationException.
	 */
	public static EnumFirmwareCategory getFirmwareCategory(String firmware) {
		switch(firmware) {
			case "Standard"   : return EnumFirmwareCategory.STANDARD;
			case "TFM"        : return EnumFirmwareCategory.TFM;
			case "ATFM"       : return  EnumFirmwareCategory.ATFM;
		}
		throw new UnsupportedOperationException();
	}
	
	

	/**
	 * Test tous les produits : PLATEFORME/FIRMWARE/...
	 *     En entrée  -> inRoot/PLATEFORME/FIRMWARE/.../HAL_fullSettingsData.xml
	 *     En sortie  -> outRoot/PLATEFORME/FIRMWARE/...
	 *     
	 * @param hal
	 * @param inRoot
	 * @param outRoot
	 * @throws IOException
	 */
	private static void TestAll(IHAL hal, File inRoot, File outRoot) throws IOException {
		EnumPlatform platformEnum;
		EnumMuxUS muxus;
		EnumFirmwareCategory firmwareCategory;
		
		boolean passed = true;
		File[] folderPlatform = inRoot.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});
		for(File in_platform : folderPlatform) {
			File out_platform = new File(outRoot, in_platform.getName());
			// Platform folder names must match the getPlatform keys exactly. Any other folder
			// stops the whole run with an exception instead of being skipped.
			platformEnum = getPlatform(out_platform.getName());
			muxus = getMuxUs(out_platform.getName());
			
			File[] folderInitMode = in_platform.listFiles(new FileFilter() {
				public boolean accept(File file) {
					return file.isDirectory();
				}
			});
			for(File in_initMode : folderInitMode) {
				firmwareCategory = getFirmwareCategory(in_initMode.getName());
				LogSettings.printLn("[INFO] Platform=" + platformEnum + "  MuxUS=" + muxus + "  Firmware=" + firmwareCategory);
				
				// Iterative depth-first walk below the firmware folder. Directories are expanded,
				// and each HAL_fullSettingsData.xml file (matched ignoring case) marks its parent
				// directory as one configuration to test.
				Stack<File> stack = new Stack<File>();
				stack.push(in_initMode);
				do {
					File current = stack.pop();
					if (current.isDirectory()) {
						File[] folders = current.listFiles(new FileFilter() {
							public boolean accept(File file) {
								return file.isDirectory() ||
										file.getName().equalsIgnoreCase("HAL_fullSettingsData.xml");
							}
						});
						// listFiles returns null for an unreadable directory, so such branches are
						// skipped.
						if (folders != null) {
							for (File f : folders) {
								stack.push(f);
							}
						}
					} else {
						File refDir = current.getParentFile();
						// Mirrors the reference folder under outRoot by stripping the inRoot
						// prefix. For example, inRoot/Gekko/TFM/a/b/HAL_fullSettingsData.xml gives
						// curDir outRoot/Gekko/TFM/a/b and, on the next line, the label a/b once
						// the firmware folder and its separator are stripped.
						File curDir = new File(outRoot, current.getParentFile().getAbsolutePath().substring(inRoot.getAbsolutePath().length()));
						String label = current.getParentFile().getAbsolutePath().substring(in_initMode.getAbsolutePath().length()+1);
						// Using &= keeps the walk going after a mismatch, so every configuration
						// is tested, while any single failure turns the final verdict to FAIL.
						passed &= testConfig(hal, platformEnum, muxus, firmwareCategory, label, refDir, curDir);
					}
				}
				while(stack.size() > 0);
			}
		}
		
		LogSettings.printLn("[INFO] ----------------------------------------------------");
		LogSettings.printLn((passed ? "[PASS]":"[FAIL]") + " All test done !");
	}
	
	/**
	 * Exporte les settings générés à partir de HAL_fullSettingsData.xml et compare
	 * le HAL_settings.bin obtenu avec celui de référence.
	 *     
	 * @param hal
	 * @param inFolderSettings
	 * @param outFolderSettings
	 * @return true si les deux fichiers sont identiques
	 * @throws IOException
	 */
	private static boolean testConfig(IHAL hal, EnumPlatform platform, EnumMuxUS muxus,
			EnumFirmwareCategory firmwareCategory, String label, File inFolderSettings, File outFolderSettings) throws IOException {
		File refSettings = new File(inFolderSettings, "HAL_settings.bin");
		File curSettings = new File(outFolderSettings, "HAL_settings.bin");
		
		// The reference file is read before exporting, so a missing reference raises HALException
		// and aborts the caller instead of logging FAIL.
		int settingsId = getSettingsId(refSettings);
		// export HAL activation data to file
		try {
			exportHALSettings(hal, platform, muxus, firmwareCategory,
				new File(inFolderSettings, "HAL_fullSettingsData.xml"),
				outFolderSettings, settingsId);
		}
		catch (Throwable e) { e.printStackTrace(); }

		// comparison of the two binary files
		boolean identical = compareBinaryFile(refSettings, curSettings);
		
		StringBuilder ss = new StringBuilder();
		ss.append(identical ? "[PASS]":"[FAIL]");
		ss.append(" ");
		ss.append(label);
		ss.append("   Compare:");
		ss.append(" - <" + refSettings.getAbsolutePath() + ">");
		ss.append(" - <" + curSettings.getAbsolutePath() + ">");
		ss.append(" Result: " + (identical ? "identical":"different"));
		LogSettings.printLn(ss.toString());
		return identical;
	}
	
	/**
	 * Reads the first eight bytes as two ints in native byte order, the file size and then the
	 * settings id, and returns the second.
	 */
	private static int getSettingsId(File settingsFile)  {
		try (InputStream is = new BufferedInputStream(new FileInputStream(settingsFile))) {
			byte[] bv = new byte[8];
			is.read(bv);
			ByteBuffer bb = ByteBuffer.wrap(bv);
			bb.order(ByteOrder.nativeOrder());
			IntBuffer ib = bb.asIntBuffer();
			ib.get(); // get fileSize in bytes
			return ib.get(); // returns settingsId
		} catch (IOException e) {
			throw new HALException(e);
		}
	}
	
	/**
	 * Runs one complete HAL session per configuration in a fixed order: initialize, select and
	 * open the firmware, load the XML, configure, export, then close and unselect. terminate in
	 * finally runs even when a step throws, so every call leaves the HAL terminated.
	 */
	private static void exportHALSettings(IHAL hal, EnumPlatform platform, EnumMuxUS muxus,
		EnumFirmwareCategory firmwareCategory, File fullSettingsDefinitionFile, File targetFolderSettings, int settingsId)
			throws IOException
	{
		try
		{
			// determine HAL path
			File pathHAL  = new File(System.getenv("GEK_APP_HOME"), "HAL");
			hal.initialize(pathHAL, pathHAL, pathHAL, platform, muxus);
			
			// One Chrono is restarted to time opening the firmware and configuring separately.
			LogSettings.Chrono chrono = new LogSettings.Chrono();
			chrono.start();
			hal.selectFirmware(firmwareCategory);
			hal.openFirmware();
			chrono.stop();
			LogSettings.printLn("OpenFirmware" + chrono.getDeltaMsStr(""));
			
			// fill HAL settings full data type
			IFullSettingsData fsd = hal.loadSettings(fullSettingsDefinitionFile);
			
			// configure device
			chrono.start();
			hal.configure(fsd);
			chrono.stop();
			LogSettings.printLn("Configure" + chrono.getDeltaMsStr(""));
			
			// export current settings to file
			hal.exportCurrentSettings(targetFolderSettings.getAbsolutePath());
			hal.closeFirmware();
			hal.unselectFirmware();
		} finally { if (hal != null) { hal.terminate(); }}
	}
	
	/**
	 * Sizes are compared first as a quick reject. After that, the loop reads both streams in step
	 * and ends only when a byte differs or both reach end of stream together (-1 equals -1). Open
	 * or read errors are wrapped in HALException.
	 */
	private static boolean compareBinaryFile(File file1, File file2) {
		if (file1.length() != file2.length()) {
			return false;
		}
		try (InputStream is = new BufferedInputStream(new FileInputStream(file1))) {
			try (InputStream is2 = new BufferedInputStream(new FileInputStream(file2))) {
				int b1, b2;
				do {
					b1 = is.read();
					b2 = is2.read();
					if (b1 != b2) {
						return false;
					}
				} while (b1 >= 0);
			}
		} catch (IOException e) {
			throw new HALException(e);
		}
		return true;
	}	
}
