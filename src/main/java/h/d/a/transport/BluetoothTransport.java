/*
 * Carries printer bytes over a Bluetooth RFCOMM socket. The address and both socket references are
 * static, so every instance shares one connection and building a new instance retargets it; the
 * streams and byte count belong to each instance. connect closes any earlier connection, creates
 * the socket and tries to connect; read and write then make their streams lazily and close the
 * socket when I/O fails; close flushes, pauses and resets. Errors surface both as negative return
 * values and through PrinterSettings.setErrorCode.
 */
package h.d.a.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import printer.sdk.PrinterSettings;
import printer.sdk.util.AppLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

public class BluetoothTransport extends PrinterTransport {

    // 连接蓝牙的地址
    static String address = "";
    /**
     * Set only after a connect succeeds; socket holds the socket being connected or in use.
     */
    static BluetoothSocket connectedSocket;
    static BluetoothSocket socket;

    /**
     * Both streams are made on the first read or write and dropped by close, so a new connection
     * gets new streams.
     */
    private DataOutputStream outputStream;
    private DataInputStream inputStream;
    // 记录连接成功后输出的累计数据的大小
    private int sentCount = 0;

    /**
     * Overwrites the shared static address that connect reads.
     */
    public BluetoothTransport(String address) {
        BluetoothTransport.address = address;
    }

    @Override
    public synchronized boolean close() {
        boolean flag = false;

        try {
            if (BluetoothTransport.socket != null) {
                if (this.outputStream != null){
                    this.outputStream.flush();
                    Thread.sleep(200);
                }
                BluetoothTransport.socket.close();
                flag = true;
            }
        } catch (IOException e) {
            PrinterSettings.setErrorCode(8194);
        }catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Always resets, even when close fails, so the next write makes new streams and counts
            // from zero; a socket that the flush or the pause kept from closing is closed first.
            if (!flag && BluetoothTransport.socket != null) {
                try {
                    BluetoothTransport.socket.close();
                } catch (IOException e) {
                }
            }
            this.sentCount = 0;
            this.inputStream = null;
            this.outputStream = null;
            BluetoothTransport.connectedSocket = null;
            BluetoothTransport.socket = null;
        }

        // False when there was no socket or closing it threw; the state is reset either way.
        return flag;
    }

    @Override
    public boolean isConnected() {
        if(BluetoothTransport.socket != null && BluetoothTransport.socket.isConnected()) {
            AppLog.debug("isConnected", "----------连接");
            return true;
        }
        else {
            AppLog.debug("isConnected", "----------断开连接");
            return false;
        }
    }

    @Override
    public boolean connect() {
        // Drops any earlier connection first, which also resets the streams and the byte count.
        this.close();
        if(BluetoothTransport.connectedSocket != null) {
            try {
                BluetoothTransport.connectedSocket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        BluetoothDevice connectedDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);

        try {
            BluetoothTransport.socket = connectedDevice.createRfcommSocketToServiceRecord(uuid);
        } catch (IOException e) {
            BluetoothTransport.socket = null;
            e.printStackTrace();
        }

        // Socket creation failed: error 8193 and no connect attempt.
        if (BluetoothTransport.socket == null) {
            PrinterSettings.setErrorCode(8193);
            return false;
        }

        // Tries the connect at most twice, then gives up. A failed connect closes its socket, so
        // each try after it gets a new one.
        int tries = 2;     // 最多尝试2次
        while (tries-- > 0) {
            try {
                BluetoothTransport.socket.connect();
                BluetoothTransport.connectedSocket = BluetoothTransport.socket;
                return true;
            } catch (IOException e2) {
                PrinterSettings.setErrorCode(8193);
                try {
                    BluetoothTransport.socket = connectedDevice.createRfcommSocketToServiceRecord(uuid);
                } catch (IOException e3) {
                    // If no replacement socket can be made, gives up without another try.
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Returns the bytes read, 0 when polling finds nothing, -1 without a socket or at end of
     * stream, -2 if the stream can't be made, -3 when reading throws.
     */
    @Override
    public int read(byte[] dstBuf, boolean isOnceReadAllByte) {
        int len = 0;

        if(BluetoothTransport.socket == null) {
            PrinterSettings.setErrorCode(8195);
            return -1;
        }

        if (this.inputStream == null) {
            try {
                this.inputStream = new DataInputStream(BluetoothTransport.socket
                        .getInputStream());
            } catch (IOException e) {
                AppLog.error("Exception", ":::::" + e.getMessage());
                return -2;
            }
        }

        try {
            // Polling mode reads only when bytes are already buffered, so it doesn't wait; with 20
            // bytes available and a 64-byte buffer it returns at most 20.
            if (isOnceReadAllByte == true) {
                if (this.inputStream.available() <= 0) // Returns 0 when there
                    // is no more data.
                    len = 0; // the size is 0
                else {
                    len = this.inputStream.read(dstBuf);
                }
            } else {
                // Blocking mode waits until at least one byte arrives or the stream ends.
                len = this.inputStream.read(dstBuf);
            }
        } catch (IOException e1) {
            PrinterSettings.setErrorCode(4101);
            e1.printStackTrace();
            // A failed read closes the input stream and the socket, so a new connect is needed
            // before more I/O.
            if (BluetoothTransport.socket != null) {
                try {
                    this.inputStream.close();
                    BluetoothTransport.socket.close();
                    this.inputStream = null;
                } catch (IOException e2) {
                    PrinterSettings.setErrorCode(4101);
                    e2.printStackTrace();
                }
            }
            return -3;
        }

        // End of stream gives -1, which records error 8197 and is returned as is.
        if(len < 0){
            PrinterSettings.setErrorCode(8197);
        }

        return len;
    }

    /**
     * Returns the bytes this call sent, -1 without a socket, -2 if the stream can't be made, -4
     * when writing fails, or -3 when closing after that failure fails too.
     */
    @Override
    public int write(byte[] srcBuf) {
        int len = -1;

        if(BluetoothTransport.socket == null) {
            PrinterSettings.setErrorCode(8195);
            return -1;
        }

        if (this.outputStream == null) {
            try {
                this.outputStream = new DataOutputStream(BluetoothTransport.socket
                        .getOutputStream());
            } catch (IOException e1) {
                e1.printStackTrace();
                return -2;
            }
        }

        try {
            this.outputStream.write(srcBuf);
            this.outputStream.flush();
            // size counts every byte written through this stream, so the difference from sentCount
            // is this call's share: after 10 then 5 bytes, size is 15 and the second call returns
            // 15 - 10 = 5.
            len = this.outputStream.size() - this.sentCount;
            this.sentCount += len;
        } catch (IOException e1) {
            // A failed write closes the stream and the socket, so a new connect is needed before
            // writing again.
            try {
                this.outputStream.close();
                socket.close();
                this.outputStream = null;
            } catch (IOException e2) {
                PrinterSettings.setErrorCode(8196);
                e2.printStackTrace();
                // The socket is closed all the same, and the next write makes a new stream.
                this.outputStream = null;
                try {
                    socket.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
                return -3;
            }
            PrinterSettings.setErrorCode(8196);
            e1.printStackTrace();
            return -4;
        }

        // Writing an empty array yields 0 here and also records error 8196.
        if(len <= 0){
            PrinterSettings.setErrorCode(8196);
        }

        return len;
    }

    public void cleanup() {

    }

    @Override
    protected void finalize() throws Throwable {
        cleanup();
        super.finalize();
    }
}
