package fr.m2m.hal;

import java.nio.ByteBuffer;

/** A frame acquired by the device. */
public interface IFrame
{
	/** The bytes [offset, offset+length[ of the frame, at position 0. */
	ByteBuffer getBufferView(int offset, int length);
}
