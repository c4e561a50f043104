package fr.m2m.hal.platform;

/** The ultrasound multiplexers: active channels x elements. */
public enum EnumMuxUS
{
	/**
	 * Ordinals go into the settings image: keep this order.
	 */
	MUX_16x64, MUX_32x128, MUX_64x64, MUX_64x128, MUX_128x128
}
