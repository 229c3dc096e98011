/*
 * Contract shared by the Bluetooth, USB and Wi-Fi transports: connect, close, state check, read
 * and write.
 */
package h.d.a.transport;

public abstract class PrinterTransport {
    public abstract boolean connect();

    public abstract boolean close();

    public abstract boolean isConnected();

    public abstract int read(byte[] dstBuf, boolean isOnceReadAllByte);

    public abstract int write(byte[] srcBuf);
}
