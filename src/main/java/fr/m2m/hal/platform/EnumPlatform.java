package fr.m2m.hal.platform;

/** The acquisition platforms, real or emulated (_EMU). */
public enum EnumPlatform
{
	/**
	 * Ordinals go into the settings image; only the two SALAMANDER constants get a
	 * PlatformSalamander.
	 */
	GEKKO, GEKKO_EMU, MANTIS, MANTIS_EMU, PANTHER, PANTHER_EMU, SALAMANDER, SALAMANDER_EMU
}
