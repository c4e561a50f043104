package fr.m2m.hal;

import fr.m2m.hal.device.AcquisitionDevice;

import java.nio.ByteBuffer;

/** Hands on the device's frames, each one once. */
class AcquisitionEngine implements IAcquisitionEngine
{
	private final AcquisitionDevice device;
	/**
	 * Below frame 0, so the first frame counts as new; start puts it back for each acquisition.
	 */
	private int lastFrameNumber = -1;
	
	AcquisitionEngine(AcquisitionDevice device)
	{
		this.device = device;
	}
	
	public void start(EAcquisitionMode mode)
	{
		lastFrameNumber = -1;
		device.startAcquisition();
	}
	
	public boolean hasDataReady()
	{
		return device.lastFrameNumber() > lastFrameNumber;
	}
	
	public IFrame lockVisualizationData()
	{
		int frameNumber = device.lastFrameNumber();
		// Frames made between two locks are skipped: only the latest is handed on.
		if (frameNumber <= lastFrameNumber) return null;
		lastFrameNumber = frameNumber;
		byte[] data = device.readFrame(lastFrameNumber);
		return (offset, length) -> ByteBuffer.wrap(data, offset, length).slice();
	}
	
	/** The locked frame is a copy: the device has nothing to release. */
	public void unlockVisualizationData() {}
	
	public void stop()
	{
		device.stopAcquisition();
	}
}
