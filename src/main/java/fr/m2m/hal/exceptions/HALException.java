package fr.m2m.hal.exceptions;

/** An error of the HAL. */
public class HALException extends RuntimeException
{
	/**
	 * Unchecked, so the HAL's methods throw it without declaring it.
	 */
	public HALException(String message) {super(message);}
	
	public HALException(Throwable cause) {super(cause);}
}
