/*
 * Writes encrypted log lines through MyLogHandler, using a formatter that holds the test key, and
 * then checks MyLogDecrypter on them. Decrypting one file returns the plain bytes and leaves the
 * file unchanged. Decrypting a directory rewrites each .out file in place, including one that
 * exists only as an entry inside a zip next to it. The second test shows that a line which fails
 * to decrypt is kept as it is, and the lines after it still decrypt.
 */
package com.draradex.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draradex.logging.MyLogFormatter;
import com.draradex.logging.MyLogHandler;
import com.draradex.logging.MyLogLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.logging.LogRecord;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MyLogDecrypterTest
{
	/**
	 * Sixteen characters, the same form of key that CryptoUtils.generateKey returns.
	 */
	static final String KEY = "0123456789abcdef";
	static final String NL = System.lineSeparator();

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	static void log(MyLogHandler handler, long millis, String msg)
	{
		LogRecord r = new LogRecord(MyLogLevel.INFO, msg);
		r.setLoggerName("TAG");
		r.setMillis(millis);
		handler.publish(r);
	}

	static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void decryptsFileAndDirectoryWithOutAndZip() throws Exception
	{
		MyLogFormatter formatter = new MyLogFormatter();
		formatter.setCryptoKey(KEY);
		MyLogHandler handler = new MyLogHandler(mTmp.getRoot().getPath(), "test", formatter);
		// With this expiry, the records at 1000 and 2000 land in the first file and the one at
		// 2500 in a second; the assertions below depend on that split.
		handler.setExpiryTime(1000);
		log(handler, 1000, "first");
		log(handler, 2000, "second");
		log(handler, 2500, "third");
		handler.close();

		// The handler writes into a subdirectory under draradex/mylog, and the first entry listed
		// there is taken as it.
		File dir = new File(mTmp.getRoot(), "draradex/mylog").listFiles()[0];
		File[] files = dir.listFiles();
		// Sorting by path puts the __000 file first.
		Arrays.sort(files);
		assertEquals(2, files.length);
		File first = files[0], second = files[1];
		assertTrue(first.getName().endsWith("__test__000.out"));
		// The plain message must not appear, which shows the file holds cipher text.
		assertFalse(read(first).contains("first"));

		// a single file: decrypted bytes returned, the file left as it is
		String encrypted = read(second);
		// The expected bytes are each decrypted line followed by the platform separator; the
		// second file holds only the record at 2500.
		assertArrayEquals(("TAG :: 2500 :: third" + NL).getBytes("UTF-8"), new MyLogDecrypter(KEY).decrypt(second));
		assertEquals(encrypted, read(second));

		// the rotated file zipped as an archive would hold it
		File zip = new File(dir, first.getName().replace(".out", ".zip"));
		ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zip));
		zout.putNextEntry(new ZipEntry(first.getName()));
		zout.write(Files.readAllBytes(first.toPath()));
		zout.close();
		// Once the .out file is deleted, the zip entry is the only source of its lines.
		assertTrue(first.delete());

		new MyLogDecrypter(KEY).decryptDirectory(dir);
		// The zip entry comes back as a decrypted .out file with the same name, its lines in
		// record order.
		assertEquals("TAG :: 1000 :: first" + NL + "TAG :: 2000 :: second" + NL, read(first));
		assertEquals("TAG :: 2500 :: third" + NL, read(second));
		assertTrue(zip.exists());
		// The restored file, the second file and the zip: the zip is not removed.
		assertEquals(3, dir.listFiles().length);
	}

	@Test
	public void keepsALineThatDoesNotDecryptAndGoesOn() throws Exception
	{
		// one damaged byte in the block before the last spoils the padding
		byte[] damaged = Base64.decode(CryptoUtils.encrypt("TAG :: 2000 :: second", KEY), 2);
		// length - 17 is the last byte of the 16-byte block before the last, the block the note
		// above names.
		damaged[damaged.length - 17] ^= (byte) 0xff;
		String line = Base64.encodeToString(damaged, 2);
		File out = mTmp.newFile("MyLog__test__000.out");
		// The lines are separated by a carriage return, while the decrypted file ends each line
		// with the platform separator.
		Files.write(out.toPath(), (CryptoUtils.encrypt("TAG :: 1000 :: first", KEY) + "\r" + line + "\r"
				+ CryptoUtils.encrypt("TAG :: 3000 :: third", KEY) + "\r").getBytes("UTF-8"));

		new MyLogDecrypter(KEY).decryptDirectory(mTmp.getRoot());
		// The damaged line stays unchanged in its place, and the third line after it still
		// decrypts.
		assertEquals("TAG :: 1000 :: first" + NL + line + NL + "TAG :: 3000 :: third" + NL, read(out));
	}
}
