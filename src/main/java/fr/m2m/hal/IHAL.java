package fr.m2m.hal;

import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

import java.io.File;

/** The hardware abstraction layer over the acquisition electronics. Its errors are HALExceptions. */
public interface IHAL
{
	/** Starts a session of the HAL on that platform and multiplexer. */
	void initialize(File halHomeDir, File firmwareDir, File settingsDir, EnumPlatform platform, EnumMuxUS muxUs);
	
	/**
	 * openFirmware and configure use the firmware selected here; call it after initialize.
	 */
	void selectFirmware(EnumFirmwareCategory firmware);
	
	void unselectFirmware();
	
	void powerOnFirmware();
	
	void powerOffFirmware();
	
	/** Opens a session on the selected firmware, powering the FPGA on when it is off. */
	void openFirmware();
	
	void closeFirmware();
	
	/** Reads a HAL_fullSettingsData.xml file. */
	IFullSettingsData loadSettings(File fullSettingsDataFile);
	
	/** Compiles the settings for the platform, multiplexer and firmware into an image that the device takes. */
	void configure(IFullSettingsData settings);
	
	IAcquisitionEngine getAcquisitionEngine();
	
	/** Writes folder/HAL_settings.bin: file size, settingsId, then the settings image, in native byte order. */
	void exportCurrentSettings(String folder);
	
	/** Ends the session that initialize started. */
	void terminate();
	
	/**
	 * Statistics are static in PerformanceMonitoring, so every HAL's monitor shows the same ones.
	 */
	IPerformanceMonitoring getPerformanceMonitoring();
}
