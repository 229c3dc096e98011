/*
 * Compresses a bitmap into printer bytes with BitmapCompressor.compressPrimary, writing into an
 * in-memory stream. The bytes are both returned and kept in the public output field; a failed
 * compression or an exception records error code 16387 and gives null.
 */
package h.d.a.image;

import android.graphics.Bitmap;

import printer.sdk.TransportType;
import printer.sdk.PrinterSettings;
import printer.sdk.util.BitmapCompressor;

import java.io.ByteArrayOutputStream;

public class BufferedBitmapEncoder extends PrinterCommand {
    /**
     * Last render's bytes, or null; cleared at the start of each render, so a failed render leaves
     * it null.
     */
    public byte[] output = null;

    public BufferedBitmapEncoder(TransportType type, String address) {
        super(type, address);

    }

    @Override
    public byte[] renderBitmap(Bitmap bm) {

        // 执行压缩图片操作
        output = null;
        BitmapCompressor compressor = new BitmapCompressor(bm);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            int result = compressor.compressPrimary(bos);
            if (result == 1)
                output = bos.toByteArray();
            else
                PrinterSettings.setErrorCode(16387);
        } catch (Exception e) {
            PrinterSettings.setErrorCode(16387);
            return null;
        }

        return output;

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

}
