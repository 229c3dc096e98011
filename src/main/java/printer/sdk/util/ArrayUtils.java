package printer.sdk.util;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrayUtils {

    /**
     * Returns first followed by second; a null side adds nothing, two nulls give null.
     */
    public static byte[] concat(byte[] first, byte[] second) {
        if (first == null) {
            return second == null ? null : second.clone();
        }
        if (second == null) {
            // With second null the caller gets first itself, not a copy, so writes to the result
            // change first.
            return first;
        }
        // Example: [1, 2] and [3] give [1, 2, 3].
        byte[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    public static byte[] append(byte[] buffer, byte value) {
        return concat(buffer, new byte[]{value});
    }

    /**
     * The text in GBK, the encoding of the printer's Chinese mode.
     */
    public static byte[] toBytes(String text) {
        // Characters that GBK cannot map become the charset's replacement byte.
        return text.getBytes(Charset.forName("GBK"));
    }

    /**
     * Copies length bytes of src from srcPos into dst at dstPos and returns dst, grown when the
     * bytes do not fit.
     */
    public static byte[] copy(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
        // Grows to exactly dstPos + length; callers must keep the returned array.
        if (dst.length < dstPos + length) {
            dst = Arrays.copyOf(dst, dstPos + length);
        }
        System.arraycopy(src, srcPos, dst, dstPos, length);
        return dst;
    }

    /**
     * The bytes from start to end, both included; null when that range is empty.
     */
    public static byte[] slice(byte[] src, int start, int end) {
        // An end past the array is clamped: slice([a, b, c], 1, 9) gives [b, c]; an empty src
        // gives null.
        end = Math.min(end, src.length - 1);
        if (start < 0 || end < start) {
            return null;
        }
        return Arrays.copyOfRange(src, start, end + 1);
    }

    /**
     * Cuts data into blocks of blockSize bytes; the last block holds what is left.
     */
    public static List<byte[]> split(byte[] data, int blockSize) {
        List<byte[]> blocks = new ArrayList<>();
        // blockSize must be positive; 10 bytes in blocks of 4 give 4, 4 and 2, and empty data
        // gives an empty list.
        for (int start = 0; start < data.length; start += blockSize) {
            blocks.add(Arrays.copyOfRange(data, start, Math.min(data.length, start + blockSize)));
        }
        return blocks;
    }
}
