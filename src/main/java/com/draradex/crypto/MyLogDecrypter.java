/*
 * Restores readable log files. decrypt reads a file line by line, replaces each line that
 * CryptoUtils can decrypt with its plaintext, keeps the other lines, and returns the text as
 * bytes. decryptDirectory applies this to each .out and .zip file in a single directory level,
 * rewriting each result in place through a .tmp file. For a .zip, only the first entry is
 * extracted next to the archive, and that extracted file is what gets decrypted.
 */
package com.draradex.crypto;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MyLogDecrypter
{
	static final String TAG = "MyLogDecrypter";

	String mCryptoKey;

	public MyLogDecrypter(String cryptoKey)
	{
		mCryptoKey = cryptoKey;
	}

	/**
	 * With a null key, lines are copied unchanged. Lines are rejoined with the platform line
	 * separator and, like the reader, use the default charset.
	 */
	public byte[] decrypt(File file) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(baos));
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try
			{
				String line;
				while ((line = reader.readLine()) != null)
				{
					if (mCryptoKey != null)
					{
						// a line that does not decrypt is kept as it is
						String plain = CryptoUtils.decrypt(line, mCryptoKey);
						if (plain != null)
						{
							line = plain;
						}
					}
					writer.write(line);
					writer.newLine();
				}
				writer.flush();
			}
			finally 
			{
				reader.close();
				writer.close();
			}
			return baos.toByteArray();
		}
		finally
		{
			baos.close();
		}
	}

	/**
	 * Does not descend into subdirectories; an unreadable or empty directory does nothing.
	 */
	public void decryptDirectory(File dir) throws IOException
	{
		File[] files = dir.listFiles();
		int l = (files != null ? files.length : 0);
		if (l > 0)
		{
			for (int i = 0; i < l; i++)
			{
				File file = files[i];
				String name = file.getName();
				if (name.endsWith(".out") || name.endsWith(".zip"))
				{
					if (name.endsWith(".zip"))
					{
						ZipInputStream zin = new ZipInputStream(new FileInputStream(file));
						ZipEntry entry = zin.getNextEntry();
						// An archive with no entries is closed and skipped.
						if (entry == null)
						{
							zin.close();
							continue;
						}
						// keep only the file name so the entry cannot escape the directory
						file = new File(dir, new File(entry.getName()).getName());
						FileOutputStream fos = new FileOutputStream(file);
						try
						{
							byte[] buffer = new byte[4096];
							int count;
							while ((count = zin.read(buffer)) != -1)
							{
								fos.write(buffer, 0, count);
							}
							fos.flush();
						}
						finally
						{
							fos.close();
							zin.close();
						}
					}

					byte[] bytes = decrypt(file);
					// For example, "app.out" is written to "app.out.tmp", then the original is
					// deleted and the temporary file is renamed to "app.out".
					File f = new File(dir, file.getName() + ".tmp");
					FileOutputStream fos = new FileOutputStream(f);
					try
					{
						fos.write(bytes);
						fos.flush();
						fos.close();
						file.delete();
						if (!f.renameTo(file))
						{
							throw new IOException("Cannot rename " + f + " to " + file);
						}
					}
					catch (IOException e)
					{
						// once the original is gone the temporary file holds the only copy
						if (file.exists())
						{
							f.delete();
						}
						throw e;
					}
					finally
					{
						// This second close is harmless after the explicit close above, and it
						// still closes the stream when the write fails.
						fos.close();
					}
				}
			}
		}
	}
}
