package printer.sdk.util;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Turns a bitmap into ESC * bit-image bands: 24-dot bands for the 24-pin and thermal printers
 * (compressPrimary), 8-dot bands for the 9-pin ones (compressSecondary). Every band is followed
 * by ESC J 24; a band with no black pixel is that feed alone.
 */
public class BitmapCompressor {
    /**
     * Set once a printer has told its type.
     */
    public static boolean typeQueried = false;

    /**
     * ESC J 0x18: feed 24 units.
     */
    private static final byte[] FEED = new byte[]{0x1B, 0x4A, 0x18};

    private final Bitmap bitmap;

    public BitmapCompressor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int compressPrimary(OutputStream out) throws IOException {
        // Mode 39 with 24-row bands, 3 bytes per column.
        return compress(out, 39, 24);
    }

    public int compressSecondary(OutputStream out) throws IOException {
        return compress(out, 1, 8);
    }

    /**
     * Writes the image as bands of bandRows rows in ESC * mode; 1 when written, 0 for no image.
     */
    private int compress(OutputStream out, int mode, int bandRows) throws IOException {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return 0;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // 24 / 8 = 3 bytes per column, or 8 / 8 = 1.
        int bytesPerColumn = bandRows / 8;
        // The last band may be short: 30 rows in 24-row bands give bands at rows 0 and 24, and
        // rows past the image stay white.
        for (int top = 0; top < height; top += bandRows) {
            byte[] columns = new byte[width * bytesPerColumn];
            boolean black = false;
            for (int x = 0; x < width; x++) {
                for (int row = 0; row < bandRows && top + row < height; row++) {
                    if (isBlack(pixels[(top + row) * width + x])) {
                        // Each byte holds the top row in bit 7: row 10 of a 24-row band sets byte
                        // 1 with mask 0x20.
                        columns[x * bytesPerColumn + row / 8] |= (byte) (0x80 >> (row % 8));
                        black = true;
                    }
                }
            }
            if (black) {
                // Width as nL nH, low byte first: 48 gives 0x30 0x00.
                out.write(new byte[]{0x1B, 0x2A, (byte) mode, (byte) (width & 0xFF), (byte) (width >> 8)});
                out.write(columns);
            }
            // A blank band still feeds, so the spacing of later bands is kept.
            out.write(FEED);
        }
        return 1;
    }

    /**
     * Black: not transparent and darker than mid grey.
     */
    private static boolean isBlack(int argb) {
        int alpha = argb >>> 24;
        int red = (argb >> 16) & 0xFF;
        int green = (argb >> 8) & 0xFF;
        int blue = argb & 0xFF;
        // Luma weights: a transparent pixel never counts as black, whatever its colour.
        return alpha >= 128 && 0.299 * red + 0.587 * green + 0.114 * blue < 128;
    }
}
