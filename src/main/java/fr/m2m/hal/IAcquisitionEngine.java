package fr.m2m.hal;

public interface IAcquisitionEngine
{
	void start(EAcquisitionMode mode);
	
	/** Whether a frame came since the last one locked. */
	boolean hasDataReady();
	
	/** The last frame, or null when no frame is ready. */
	IFrame lockVisualizationData();
	
	/**
	 * Ends the use of the frame that lockVisualizationData returned.
	 */
	void unlockVisualizationData();
	
	void stop();
}
