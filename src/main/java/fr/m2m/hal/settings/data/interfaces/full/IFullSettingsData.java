package fr.m2m.hal.settings.data.interfaces.full;

import java.util.Map;

/** The settings of a product, as HAL_fullSettingsData.xml holds them. */
public interface IFullSettingsData
{
	/**
	 * exportCurrentSettings writes it ahead of the settings image.
	 */
	int getSettingsId();
	
	/** The values by parameter name, in the file's order. */
	Map<String, Integer> getParameters();
}
