/*
 * Wraps the stream given to writeTo, so that each write passes its bytes on first and then reports
 * the running total to the listener. The count restarts at 0 on every writeTo call.
 */
package com.braneza.backup.model;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart body that reports the bytes it has written so far to a ProgressListener.
 */
@SuppressWarnings("deprecation")
public class CustomMultiPartEntity extends MultipartEntity
{
	private final ProgressListener listener;

	public CustomMultiPartEntity(ProgressListener listener)
	{
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException
	{
		super.writeTo(new FilterOutputStream(outstream)
		{
			private long transferred = 0;

			// Overriding the array form matters: FilterOutputStream's own version sends every byte
			// through write(int) one at a time.
			@Override
			public void write(byte[] b, int off, int len) throws IOException
			{
				// The total is raised only after the underlying write returns, so bytes from a
				// write that throws are not counted.
				out.write(b, off, len);
				transferred += len;
				listener.transferred(transferred);
			}

			@Override
			public void write(int b) throws IOException
			{
				out.write(b);
				transferred++;
				listener.transferred(transferred);
			}
		});
	}

	public static interface ProgressListener
	{
		void transferred(long num);
	}
}
