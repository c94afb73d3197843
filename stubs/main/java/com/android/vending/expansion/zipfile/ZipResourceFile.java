/*
 * Replacement for the APK-expansion zip library (not served by a registry): reads the entries of
 * an expansion file with java.util.zip.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {

	private static final int END_OF_CENTRAL_DIRECTORY = 0x06054b50;

	private final File file;
	private final ZipFile zipFile;

	ZipResourceFile(File file) throws IOException {
		this.file = file;
		this.zipFile = new ZipFile(file);
	}

	public InputStream getInputStream(String assetPath) throws IOException {
		ZipEntry entry = zipFile.getEntry(assetPath);
		if (entry == null) throw new IOException(assetPath + " is not in " + file);
		return zipFile.getInputStream(entry);
	}

	/**
	 * A descriptor over the entry's bytes inside the zip. Only stored (uncompressed) entries can be
	 * read that way; for others and for missing entries it returns null.
	 */
	public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
		ZipEntry entry = zipFile.getEntry(assetPath);
		if (entry == null || entry.getMethod() != ZipEntry.STORED) return null;
		try {
			return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
					dataOffset(assetPath), entry.getSize());
		} catch (IOException e) {
			return null;
		}
	}

	/** Finds the entry in the central directory, then skips its local header. */
	private long dataOffset(String assetPath) throws IOException {
		RandomAccessFile zip = new RandomAccessFile(file, "r");
		try {
			long end = zip.length() - 22;
			while (end >= 0 && readInt(zip, end) != END_OF_CENTRAL_DIRECTORY) end--;
			if (end < 0) throw new IOException("No central directory in " + file);
			int count = readShort(zip, end + 10);
			long position = readInt(zip, end + 16) & 0xffffffffL;
			for (int i = 0; i < count; i++) {
				int nameLength = readShort(zip, position + 28);
				byte[] name = new byte[nameLength];
				zip.seek(position + 46);
				zip.readFully(name);
				if (assetPath.equals(new String(name, StandardCharsets.UTF_8))) {
					long header = readInt(zip, position + 42) & 0xffffffffL;
					return header + 30 + readShort(zip, header + 26) + readShort(zip, header + 28);
				}
				position += 46 + nameLength + readShort(zip, position + 30) + readShort(zip, position + 32);
			}
			throw new IOException(assetPath + " is not in " + file);
		} finally {
			zip.close();
		}
	}

	private static int readInt(RandomAccessFile zip, long position) throws IOException {
		zip.seek(position);
		return Integer.reverseBytes(zip.readInt());
	}

	private static int readShort(RandomAccessFile zip, long position) throws IOException {
		zip.seek(position);
		return Short.reverseBytes(zip.readShort()) & 0xffff;
	}
}
