package fr.m2m.hal.device;

import java.nio.ByteBuffer;

/**
 * Stand-in for the acquisition electronics (FPGA) that every platform, real or emulated, talks to.
 * It is not the device: it keeps its power, session and settings image, and while acquiring it
 * makes a frame every FRAME_PERIOD_MS with the header that the HAL's readers check.
 */
public class AcquisitionDevice
{
	public static final int FRAME_PERIOD_MS = 20;
	private static final int FRAME_SIZE = 64;
	
	private boolean powered;
	private String session;
	private byte[] settingsImage;
	private long acquisitionStartMs = -1;
	
	public void powerOn() {powered = true;}
	
	public void powerOff()
	{
		closeSession();
		powered = false;
	}
	
	public boolean isPowered() {return powered;}
	
	/** Opens a session on the given firmware and returns the session status name. */
	public String openSession(String firmware)
	{
		if (session != null) return "DPC_Session_GenericError";
		session = firmware;
		return "DPC_Session_NoError";
	}
	
	public void closeSession()
	{
		stopAcquisition();
		session = null;
	}
	
	public void loadSettings(byte[] image) {settingsImage = image.clone();}
	
	public byte[] getSettings() {return settingsImage;}
	
	public void startAcquisition() {acquisitionStartMs = System.currentTimeMillis();}
	
	public void stopAcquisition() {acquisitionStartMs = -1;}
	
	/** Number of the last frame made since the start, -1 when not acquiring. */
	public int lastFrameNumber()
	{
		return acquisitionStartMs < 0 ? -1 : (int) ((System.currentTimeMillis() - acquisitionStartMs) / FRAME_PERIOD_MS);
	}
	
	/** The frame of that number: 0xFFCEACEA at 0, its number at 16, its time in ms since the start at 32. */
	public byte[] readFrame(int frameNumber)
	{
		return ByteBuffer.allocate(FRAME_SIZE).putInt(0, 0xFFCEACEA).putInt(16, frameNumber)
				.putInt(32, frameNumber * FRAME_PERIOD_MS).array();
	}
}
