/*
 * Compresses a byte array in memory with GZIP.
 */
package com.norsarex.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * 压缩工具
 */
public class ZipUtil {

	/**
	 * GZIP压缩
	 */
	public static byte[] zipByteArray(byte[] data) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(bos);
		gzip.write(data);
		// Closing finishes the GZIP stream and writes its trailer, so it must happen before the
		// buffer is read.
		gzip.close();
		return bos.toByteArray();
	}
}
