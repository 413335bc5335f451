/*
 * Locates an APK Signing Block in a file channel and splits it into id-value pairs.
 * findSigningBlock first finds the End of Central Directory record to learn where the Central
 * Directory starts. It then reads the 24-byte footer just before that point, checks the magic and
 * the size, and reads the whole block. parseIdValues takes that block's buffer and maps each id to
 * a view of its value. Reads are positional and little-endian, and each size taken from the file
 * is range-checked before it is used as an offset or length.
 */
package apksigning;

import baidu.action.SigningBlockException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * APK Signing Block 读取工具
 * The block sits right before the ZIP Central Directory:
 * size (uint64) | id-value pairs | size (uint64) | magic "APK Sig Block 42".
 * Each pair is a uint64 length followed by a uint32 id and length - 4 bytes of value. All numbers
 * are little-endian.
 */
public final class SigningBlockUtils {

	/**
	 * The End of Central Directory record is 22 bytes before its comment; the fields at 16 and 20
	 * hold the Central Directory offset and the comment length.
	 */
	private static final int EOCD_MIN_SIZE = 22;
	private static final int EOCD_SIGNATURE = 0x06054b50;
	private static final int EOCD_CD_OFFSET = 16;
	private static final int EOCD_COMMENT_LENGTH = 20;
	private static final long MAGIC_LO = 0x20676953204b5041L;
	private static final long MAGIC_HI = 0x3234206b636f6c42L;
	/**
	 * The trailing 8-byte size field plus the 16-byte magic.
	 */
	private static final int FOOTER_SIZE = 24;

	private SigningBlockUtils() {
	}

	/**
	 * 签名块及其在文件中的位置
	 */
	public static final class SigningBlock {

		private final ByteBuffer block;
		/**
		 * File position of the block's first byte, its leading size field; the Central Directory
		 * starts at this offset plus the block's capacity.
		 */
		private final long offset;

		SigningBlock(ByteBuffer block, long offset) {
			this.block = block;
			this.offset = offset;
		}

		/** The whole block, from its leading size field to the magic, little-endian. */
		public ByteBuffer getBlock() {
			return block;
		}

		public long getOffset() {
			return offset;
		}
	}

	public static SigningBlock findSigningBlock(FileChannel channel) throws IOException, SigningBlockException {
		long cdOffset = findCentralDirectoryOffset(channel);
		// 32 bytes is the smallest block: leading size, no pairs, footer.
		if (cdOffset < FOOTER_SIZE + 8) {
			throw new SigningBlockException("APK too small for APK Signing Block");
		}
		ByteBuffer footer = read(channel, cdOffset - FOOTER_SIZE, FOOTER_SIZE);
		if (footer.getLong(8) != MAGIC_LO || footer.getLong(16) != MAGIC_HI) {
			throw new SigningBlockException("No APK Signing Block before ZIP Central Directory");
		}
		long sizeInFooter = footer.getLong(0);
		// The size counts everything after the leading size field, so it can't be under the
		// 24-byte footer, and size plus 8 must fit in an int buffer. Example: a size of 4096 gives
		// a 4104-byte block that starts 4104 bytes before the Central Directory.
		if (sizeInFooter < FOOTER_SIZE || sizeInFooter > Integer.MAX_VALUE - 8) {
			throw new SigningBlockException("APK Signing Block size out of range: " + sizeInFooter);
		}
		int totalSize = (int) (sizeInFooter + 8);
		long blockOffset = cdOffset - totalSize;
		if (blockOffset < 0) {
			throw new SigningBlockException("APK Signing Block offset out of range: " + blockOffset);
		}
		ByteBuffer block = read(channel, blockOffset, totalSize);
		long sizeInHeader = block.getLong(0);
		// A magic match whose leading size disagrees is rejected.
		if (sizeInHeader != sizeInFooter) {
			throw new SigningBlockException("APK Signing Block sizes in header and footer do not match: "
					+ sizeInHeader + " vs " + sizeInFooter);
		}
		return new SigningBlock(block, blockOffset);
	}

	/**
	 * Id to value of every pair in the block. Each value is a slice of the block's array.
	 */
	public static Map<Integer, ByteBuffer> parseIdValues(ByteBuffer block) throws SigningBlockException {
		if (block.capacity() < FOOTER_SIZE + 8) {
			throw new SigningBlockException("APK Signing Block too small: " + block.capacity());
		}
		// Pairs lie between the leading size field and the footer; a 32-byte block gives an empty
		// region and an empty map.
		ByteBuffer pairs = slice(block, 8, block.capacity() - FOOTER_SIZE);
		Map<Integer, ByteBuffer> idValues = new LinkedHashMap<Integer, ByteBuffer>();
		int entryCount = 0;
		while (pairs.hasRemaining()) {
			entryCount++;
			if (pairs.remaining() < 8) {
				throw new SigningBlockException("Insufficient data to read size of APK Signing Block entry #" + entryCount);
			}
			long length = pairs.getLong();
			// The length covers the 4-byte id plus the value, so under 4 can't hold an id; being
			// at most remaining, it also fits the int cast.
			if (length < 4 || length > pairs.remaining()) {
				throw new SigningBlockException("APK Signing Block entry #" + entryCount + " size out of range: " + length);
			}
			// The end is taken before the id is read, so the value is length minus 4 bytes; a
			// repeated id replaces the earlier value but keeps its first place in iteration order.
			int next = pairs.position() + (int) length;
			int id = pairs.getInt();
			idValues.put(id, slice(pairs, pairs.position(), next));
			pairs.position(next);
		}
		return idValues;
	}

	private static long findCentralDirectoryOffset(FileChannel channel) throws IOException, SigningBlockException {
		long fileSize = channel.size();
		if (fileSize < EOCD_MIN_SIZE) {
			throw new SigningBlockException("Not a ZIP file: too small");
		}
		// A ZIP comment is at most 0xffff bytes, so the record lies in the last 22 + 65535 bytes,
		// or anywhere in a smaller file.
		int maxCommentLength = (int) Math.min(0xffff, fileSize - EOCD_MIN_SIZE);
		ByteBuffer tail = read(channel, fileSize - EOCD_MIN_SIZE - maxCommentLength, EOCD_MIN_SIZE + maxCommentLength);
		// Comment lengths from 0 upward scan backwards from the file end, and a candidate counts
		// only if its stored comment length equals its distance from the end. Example: a 100-byte
		// file with no comment is checked at tail offset 78 first.
		for (int commentLength = 0; commentLength <= maxCommentLength; commentLength++) {
			int eocd = tail.capacity() - EOCD_MIN_SIZE - commentLength;
			if (tail.getInt(eocd) == EOCD_SIGNATURE
					&& (tail.getShort(eocd + EOCD_COMMENT_LENGTH) & 0xffff) == commentLength) {
				// The offset is an unsigned 32-bit field and may not point past the record's own
				// start.
				long cdOffset = tail.getInt(eocd + EOCD_CD_OFFSET) & 0xffffffffL;
				if (cdOffset > fileSize - EOCD_MIN_SIZE - commentLength) {
					throw new SigningBlockException("ZIP Central Directory offset out of range: " + cdOffset);
				}
				return cdOffset;
			}
		}
		throw new SigningBlockException("Not a ZIP file: no End of Central Directory record");
	}

	private static ByteBuffer read(FileChannel channel, long position, int size) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		while (buffer.hasRemaining()) {
			// Positional reads leave the channel position alone; short reads loop and end of file
			// throws.
			int n = channel.read(buffer, position + buffer.position());
			if (n < 0) {
				throw new IOException("Unexpected end of file at " + (position + buffer.position()));
			}
		}
		buffer.flip();
		return buffer;
	}

	private static ByteBuffer slice(ByteBuffer source, int start, int end) {
		// A duplicate keeps the source's position and limit. The limit is set first so a start
		// past the old limit is accepted, and the order is reset because slice() returns a
		// big-endian buffer.
		ByteBuffer copy = source.duplicate();
		copy.limit(end);
		copy.position(start);
		return copy.slice().order(ByteOrder.LITTLE_ENDIAN);
	}
}
