/*
 * Compresses a bitmap into printer bytes with BitmapCompressor.compressSecondary into an in-memory
 * stream, stores them in the inherited pendingData and returns them; failure records error code
 * 16387 and returns null.
 */
package h.d.a.image;

import android.graphics.Bitmap;

import printer.sdk.TransportType;
import printer.sdk.PrinterSettings;
import printer.sdk.util.BitmapCompressor;

import java.io.ByteArrayOutputStream;

public class SecondaryBitmapEncoder extends PrinterCommand {

    public SecondaryBitmapEncoder(TransportType type, String address) {
        super(type, address);

    }

    @Override
    public byte[] renderBitmap(Bitmap bm) {

        // 执行压缩图片操作
        this.pendingData = null;
        BitmapCompressor compressor = new BitmapCompressor(bm);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            int result = compressor.compressSecondary(bos);
            // A result of 1 means success; any other result records the error and returns the null
            // already in pendingData.
            if (result == 1)
                this.pendingData = bos.toByteArray();
            else
                PrinterSettings.setErrorCode(16387);
        } catch (Exception e) {
            PrinterSettings.setErrorCode(16387);
            // The exception path returns null directly; pendingData was cleared before
            // compressing.
            return null;
        }

        return pendingData;

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

}
