/*
 * Packs a byte array into a ZIP archive with one named entry, and extracts the first entry of an
 * archive either into memory or to a file. All three methods read and write through one shared
 * buffer field, so calls on the same instance share that buffer.
 */
package org.elvovex.utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class PKZip {

	/**
	 * Scratch buffer whose length caps each chunk read and written.
	 */
	protected byte buffer[] = new byte[8092];

	public byte[] unZip(byte[] pkzip) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(pkzip));
		// Only the first entry is read and later entries are ignored; an archive with no entry
		// yields an empty array.
		ZipEntry ze = zis.getNextEntry();
		byte[] reply = null;

		if (ze != null) {
			BufferedOutputStream bos = new BufferedOutputStream(baos,
					buffer.length);
			int size = 0;
			while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
				bos.write(buffer, 0, size);
			}
			bos.flush();
			bos.close();
		}
		zis.close();
		reply = baos.toByteArray();

		return reply;
	}

	public void unZipToFile(byte[] pkzip, String filename) throws IOException {
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(pkzip));
		ZipEntry ze = zis.getNextEntry();
		boolean firstChunk = true;

		if (ze != null) {
			// The file is created only when the archive has an entry; otherwise nothing is
			// written.
			FileOutputStream fos = new FileOutputStream(filename);
			try {
				int size = 0;
				while ((size = zis.read(buffer, 0, buffer.length)) != -1) {

					int offset = 0;
					// skip a UTF-8 byte order mark at the start of the first chunk
					if (firstChunk) {
						firstChunk = false;
						// The check sees only the first chunk, so a mark split across a first read
						// shorter than 3 bytes is written unchanged.
						if (size >= 3 && buffer[0] == (byte) 0xef && buffer[1] == (byte) 0xbb
								&& buffer[2] == (byte) 0xbf)
							offset = 3;
					}

					// With offset 3 and a full 8092-byte chunk, 8089 bytes are written.
					fos.write(buffer, offset, size - offset);
				}
				fos.flush();
			} finally {
				fos.close();
			}
		}
		zis.close();
	}

	public byte[] zip(byte[] data, String innerZipFileName) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(baos);
		ZipEntry entry = new ZipEntry(innerZipFileName);

		zos.putNextEntry(entry);
		byte out[];
		int size;
		// The loop ends when read returns -1 at the end of the data; an empty input still produces
		// an archive holding one empty entry.
		while ((size = bais.read(buffer)) > 0) {
			zos.write(buffer, 0, size);
		}
		zos.closeEntry();
		zos.flush();
		// Closing writes the archive's central directory, so the output bytes are taken only after
		// this.
		zos.close();

		bais.close();
		out = baos.toByteArray();

		return out;
	}
}
