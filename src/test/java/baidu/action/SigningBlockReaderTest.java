/*
 * Builds small APK-shaped files by hand and checks SigningBlockReader against them. writeApk lays
 * out entry bytes, a signing block, a central directory and an end record whose offset points just
 * past the block. block encodes id-value pairs in the layout given in its doc comment. The first
 * test reads both ids back and expects null for an absent id. The second passes an empty block and
 * expects null from both the map reader and the string reader.
 */
package baidu.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SigningBlockReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsTheValueOfAnIdFromTheSigningBlockBeforeTheCentralDirectory() throws IOException {
        byte[] channel = "channel-5055".getBytes(StandardCharsets.UTF_8);
        byte[] other = new byte[]{1, 2, 3};
        // With two pairs, the reader must pick a value by its id rather than by its position.
        File apk = writeApk(block(new int[]{0x7109871a, 0x71777777}, new byte[][]{other, channel}));

        assertEquals("channel-5055", SigningBlockReader.readBlockString(apk, 0x71777777));
        assertArrayEquals(other, SigningBlockReader.readBlock(apk, 0x7109871a));
        assertNull(SigningBlockReader.readBlock(apk, 0x12345678));
    }

    @Test
    public void aZipWithoutSigningBlockGivesNull() throws IOException {
        // With an empty block, the central directory follows the entries directly, so no magic
        // comes before it.
        File apk = writeApk(new byte[0]);

        assertNull(SigningBlockReader.readBlockMap(apk));
        assertNull(SigningBlockReader.readBlockString(apk, 0x71777777));
    }

    /** size | (length, id, value)... | size | "APK Sig Block 42", little-endian. */
    private static byte[] block(int[] ids, byte[][] values) {
        int pairs = 0;
        for (byte[] value : values) {
            // Each pair takes an 8-byte length, a 4-byte id and its value: 8 + 4 + 3 = 15 for
            // other and 8 + 4 + 12 = 24 for channel, so pairs is 39.
            pairs += 8 + 4 + value.length;
        }
        // size counts the pairs, the trailing size field and the 16-byte magic, but not the
        // leading size field: 39 + 8 + 16 = 63.
        long size = pairs + 8 + 16;
        // The leading 8-byte size lies outside size, so the buffer holds 63 + 8 = 71 bytes.
        ByteBuffer buf = ByteBuffer.allocate((int) size + 8).order(ByteOrder.LITTLE_ENDIAN);
        buf.putLong(size);
        for (int i = 0; i < ids.length; i++) {
            // A pair's length covers its id and value but not the length field itself, so other
            // gets 4 + 3 = 7.
            buf.putLong(4 + values[i].length).putInt(ids[i]).put(values[i]);
        }
        // The trailing size repeats the leading one (63 in the first test) and comes right before
        // the magic.
        buf.putLong(size).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        return buf.array();
    }

    /** Some entry bytes, then the block, then a central directory and its end record. */
    private File writeApk(byte[] signingBlock) throws IOException {
        byte[] entries = "PK-entries".getBytes(StandardCharsets.US_ASCII);
        byte[] centralDirectory = "PK-central-directory".getBytes(StandardCharsets.US_ASCII);
        // The central directory starts right after the block; with the empty block, cdOffset is
        // 10, the length of the entries.
        int cdOffset = entries.length + signingBlock.length;
        ByteBuffer eocd = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN);
        // A 22-byte end record: signature, four zero disk and count fields, the directory's size
        // and offset, and a zero comment length, so the record ends the file.
        eocd.putInt(0x06054b50).putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0)
                .putInt(centralDirectory.length).putInt(cdOffset).putShort((short) 0);
        // TemporaryFolder deletes the file after each test, and newFile fails on a repeated name,
        // so each test can write only one apk.
        File apk = folder.newFile("app.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(entries);
            out.write(signingBlock);
            out.write(centralDirectory);
            out.write(eocd.array());
        }
        return apk;
    }
}
