/*
 * Extracts id-keyed entries from an APK's signing block. readBlockMap opens the file read-only,
 * locates the block with SigningBlockUtils, parses its id-value pairs and closes both the channel
 * and the file. readBlock and readBlockString then pick one id and copy or decode its bytes. An
 * I/O or signing-block failure leaves the map null, and the lookups then return null.
 */
package baidu.action;

import android.util.Log;

import apksigning.SigningBlockUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Map;

/**
 * 获取签名块Id对应的数据
 *
 */
public final class SigningBlockReader {

	public static byte[] readBlock(File apkFile, int blockId) {
		Map<Integer, ByteBuffer> map = readBlockMap(apkFile);
		// A null map means the file could not be read or its signing block could not be parsed.
		if (map == null) {
			return null;
		}
		ByteBuffer byteBuffer = map.get(blockId);

		return byteBuffer != null ? copyBytes(byteBuffer) : null;
	}

	/**
	 * Decodes the copied bytes as UTF-8; a missing id or an unreadable file gives null.
	 */
	public static String readBlockString(File apkFile, int blockId) {
		byte[] bytes = readBlock(apkFile, blockId);
		if (bytes == null) {
			return null;
		}
		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Map<Integer, ByteBuffer> readBlockMap(File apkFile) {
		Map<Integer, ByteBuffer> map = null;
		RandomAccessFile randomAccessFile = null;
		FileChannel fileChannel = null;
		try {
			try {
				randomAccessFile = new RandomAccessFile(apkFile, "r");
				fileChannel = randomAccessFile.getChannel();
				map = SigningBlockUtils.parseIdValues(SigningBlockUtils.findSigningBlock(fileChannel).getBlock());
			} catch (IOException e) {
				Log.d("异常", e.getMessage());
			} finally {
				//关闭文件通道
				try {
					if (fileChannel != null) {
						fileChannel.close();
					}
				} catch (IOException e) {
					Log.d("异常", e.getMessage());
				}

				//关闭文件
				try {
					if (randomAccessFile != null) {
						randomAccessFile.close();
					}
				} catch (IOException e) {
					Log.d("异常", e.getMessage());
				}

			}
		} catch (SigningBlockException e) {
			Log.d("异常", e.getMessage());
		}
		return map;
	}

	/**
	 * Copies only the bytes between the buffer's position and its limit, shifted by arrayOffset so
	 * that a slice of a larger array is read correctly. For example, offset 8, position 2 and
	 * limit 6 copy array indices 10 to 13.
	 */
	public static byte[] copyBytes(ByteBuffer buf) {
		return Arrays.copyOfRange(buf.array(), buf.arrayOffset() + buf.position(),
				buf.arrayOffset() + buf.limit());
	}
}
