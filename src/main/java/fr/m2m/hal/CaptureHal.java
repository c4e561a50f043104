/*
 * Connects the HAL calls to one AcquisitionDevice. initialize creates the device and an
 * AcquisitionEngine that shares it, and a PlatformSalamander only for SALAMANDER or
 * SALAMANDER_EMU. The other calls rely on fields set earlier: openFirmware and configure read the
 * firmware from selectFirmware, and configure also reads the platform and mux from initialize, so
 * calling them before those setters throws NullPointerException. exportCurrentSettings needs a
 * prior configure, and terminate drops the device and engine, so initialize must run again before
 * further use.
 */
package fr.m2m.hal;

import fr.m2m.hal.device.AcquisitionDevice;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.portable.salamander.PlatformSalamander;
import fr.m2m.hal.settings.data.full.FullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

/** The HAL that CaptureHalApiProvider hands on: every platform talks to the acquisition device. */
class CaptureHal implements IHAL
{
	private final IPerformanceMonitoring performanceMonitoring = new PerformanceMonitoring();
	private EnumPlatform platform;
	private EnumMuxUS muxUs;
	private PlatformSalamander salamander;
	private AcquisitionDevice device;
	private IAcquisitionEngine acquisitionEngine;
	private EnumFirmwareCategory firmware;
	private int settingsId;
	
	public void initialize(File halHomeDir, File firmwareDir, File settingsDir, EnumPlatform platform, EnumMuxUS muxUs)
	{
		this.platform = platform;
		this.muxUs = muxUs;
		// On other platforms salamander stays null, and openFirmware checks for null before
		// passing the session status on.
		salamander = platform == EnumPlatform.SALAMANDER || platform == EnumPlatform.SALAMANDER_EMU ? new PlatformSalamander() : null;
		device = new AcquisitionDevice();
		acquisitionEngine = new AcquisitionEngine(device);
	}
	
	public void selectFirmware(EnumFirmwareCategory firmware) {this.firmware = firmware;}
	
	public void unselectFirmware() {firmware = null;}
	
	public void powerOnFirmware() {device.powerOn();}
	
	public void powerOffFirmware() {device.powerOff();}
	
	public void openFirmware()
	{
		// Opening powers the device itself when needed, so powerOnFirmware is optional beforehand.
		if (!device.isPowered()) device.powerOn();
		String status = device.openSession(firmware.name());
		// The device returns DPC_Session_GenericError when a session is already open; the
		// Salamander handler logs any status other than the no-error one.
		if (salamander != null) salamander.dispatchSessionErrorCode(status);
	}
	
	public void closeFirmware() {device.closeSession();}
	
	public IFullSettingsData loadSettings(File fullSettingsDataFile) {return FullSettingsData.read(fullSettingsDataFile);}
	
	/** Image: platform, mux, firmware, parameter count, then for each parameter its name's length, name and value. */
	public void configure(IFullSettingsData settings)
	{
		Map<String, Integer> parameters = settings.getParameters();
		// The 16 bytes are the four header ints; each parameter then adds 4 for its name length, 4
		// for its value, and its UTF-8 name bytes, so one parameter named "gain" gives 16 + 8 + 4
		// = 28 bytes.
		int size = 16;
		for (String name: parameters.keySet()) size += 8 + name.getBytes(StandardCharsets.UTF_8).length;
		ByteBuffer image = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
		// Enum ordinals are written, so reordering an enum's constants changes the image.
		image.putInt(platform.ordinal()).putInt(muxUs.ordinal()).putInt(firmware.ordinal()).putInt(parameters.size());
		// The map iterates in insertion order; FullSettingsData fills a LinkedHashMap, so the
		// image follows the file's parameter order.
		parameters.forEach((name, value) ->
		{
			byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
			image.putInt(nameBytes.length).put(nameBytes).putInt(value);
		});
		device.loadSettings(image.array());
		// settingsId is kept only for the header that exportCurrentSettings writes.
		settingsId = settings.getSettingsId();
	}
	
	public IAcquisitionEngine getAcquisitionEngine() {return acquisitionEngine;}
	
	public void exportCurrentSettings(String folder)
	{
		byte[] image = device.getSettings();
		if (image == null) throw new HALException("No settings configured");
		ByteBuffer content = ByteBuffer.allocate(8 + image.length).order(ByteOrder.nativeOrder());
		// The first int is the whole file size including its 8 header bytes; a 28-byte image gives
		// 36.
		content.putInt(8 + image.length).putInt(settingsId).put(image);
		try
		{
			Path dir = Files.createDirectories(Paths.get(folder));
			// Missing folders are created, and an existing HAL_settings.bin is overwritten.
			Files.write(dir.resolve("HAL_settings.bin"), content.array());
		}
		catch (IOException e) {throw new HALException(e);}
	}
	
	public void terminate()
	{
		device.powerOff();
		device = null;
		acquisitionEngine = null;
	}
	
	public IPerformanceMonitoring getPerformanceMonitoring() {return performanceMonitoring;}
}
