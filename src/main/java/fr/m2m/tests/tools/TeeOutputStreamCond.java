/*
 * Splits one byte stream: each byte goes straight to the file, while a line buffer collects bytes
 * until a newline and copies the finished line to the console only if it held an '@'. Bytes after
 * the last newline stay buffered.
 */
package fr.m2m.tests.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes every byte to the file, and to the console too the lines that hold '@'. */
public class TeeOutputStreamCond extends OutputStream
{
	private final OutputStream console;
	private final OutputStream file;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();
	private boolean marked;
	
	public TeeOutputStreamCond(OutputStream console, OutputStream file)
	{
		this.console = console;
		this.file = file;
	}
	
	@Override
	public void write(int b) throws IOException
	{
		file.write(b);
		line.write(b);
		if (b == '@') marked = true;
		if (b == '\n')
		{
			// The marker may appear anywhere in the line, since marked is set byte by byte.
			if (marked) line.writeTo(console);
			line.reset();
			marked = false;
		}
	}
	
	@Override
	public void flush() throws IOException
	{
		file.flush();
		console.flush();
	}
}
