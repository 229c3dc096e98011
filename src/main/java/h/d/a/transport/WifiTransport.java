/*
 * Carries printer bytes over a TCP socket to the host and port given at construction. The socket
 * is static, so all instances share one connection, while each instance keeps its own lazily made
 * streams and byte count. connect closes any old socket and opens a new one with 5-second connect
 * and read timeouts; read and write close the socket when I/O fails, and close flushes, waits and
 * resets the state.
 */
package h.d.a.transport;

import printer.sdk.PrinterSettings;
import printer.sdk.util.AppLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class WifiTransport extends PrinterTransport {

    private String host = "192.168.43.250";

    private int port = 9100;

    /**
     * Shared by every instance; connect replaces it and close sets it to null.
     */
    private static Socket socket;

    private DataOutputStream outputStream = null;

    private DataInputStream inputStream = null;

    /**
     * Total the output stream had written after the last write; write subtracts it to get each
     * call's count.
     */
    private int bytesWritten = 0;

    public WifiTransport(String addr, int port) {
        host = addr;
        this.port = port;
    }

    @Override
    public synchronized boolean close() {
        // With no socket there is nothing to do, and close reports true.
        if (WifiTransport.socket != null) {
            try {
                if (this.outputStream != null){
                    this.outputStream.flush();
                    Thread.sleep(200);
                }
                WifiTransport.socket.close();
                Thread.sleep(500);

            } catch (IOException e) {
                PrinterSettings.setErrorCode(4098);
                e.printStackTrace();
                // An I/O error returns false before the reset below, leaving the streams, count
                // and socket as they were.
                return false;
            } catch (InterruptedException e) {
                // An interrupted pause still falls through to the reset.
                e.printStackTrace();
            }
            this.bytesWritten = 0;
            this.inputStream = null;
            this.outputStream = null;
            WifiTransport.socket = null;
        }

        return true;

    }

    @Override
    public boolean isConnected() {
        if (WifiTransport.socket != null) {
            String status = "无连接";
            try {
                // Probes the link by sending one urgent byte; any exception, such as on a closed
                // socket, means not connected.
                WifiTransport.socket.sendUrgentData(0xFF);
                return true;
            } catch (Exception e) {
            }
            AppLog.error("WiFi---isConnected", status);
            return false;

        } else {
            AppLog.error("WiFi---isConnected", "wifiSocket is null");
            return false;
        }
    }

    @Override
    public boolean connect() {
        // 首先尝试断开原先的连接
        close();
        try {
            WifiTransport.socket = new Socket();
            WifiTransport.socket.setTcpNoDelay(true);
            // Blocking reads give up after 5 s with a SocketTimeoutException, which read treats as
            // a failure: it closes the socket and returns -3.
            WifiTransport.socket.setSoTimeout(5000);
            WifiTransport.socket.setKeepAlive(true);
            WifiTransport.socket.connect(new InetSocketAddress(this.host, this.port), 5000);
        } catch (UnknownHostException e1) {
            PrinterSettings.setErrorCode(4097);
            e1.printStackTrace();
            return false;
        } catch (Exception e) {
            PrinterSettings.setErrorCode(4097);
            e.printStackTrace();
            return false;
        }
        return WifiTransport.socket.isConnected();

    }

    /**
     * Returns the bytes read, 0 when polling finds nothing, -1 if the stream can't be made or at
     * end of stream, -2 without a socket, -3 when reading throws.
     */
    @Override
    public int read(byte[] dstBuf, boolean isOnceReadAllByte) {
        int length = 0;

        if (WifiTransport.socket == null) {
            PrinterSettings.setErrorCode(4099);
            return -2;
        }

        if (this.inputStream == null) {
            try {
                this.inputStream = new DataInputStream(WifiTransport.socket
                        .getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        }

        try {

            // Polling mode reads only bytes already available, so it never waits out the read
            // timeout.
            if (isOnceReadAllByte == true) {
                if (this.inputStream.available() <= 0) {
                    // 返回0表示没有更多的数据。
                    length = 0;
                } else {
                    length = this.inputStream.read(dstBuf);
                }
            } else {
                length = this.inputStream.read(dstBuf);
            }
        } catch (IOException e1) {
            PrinterSettings.setErrorCode(4101);
            e1.printStackTrace();
            if(WifiTransport.socket != null){
                try {
                    // Shuts input, closes the stream and then the socket; after this a new connect
                    // is needed.
                    WifiTransport.socket.shutdownInput();
                    this.inputStream.close();
                    WifiTransport.socket.close();
                    this.inputStream = null;
                } catch (IOException e2) {
                    PrinterSettings.setErrorCode(4101);
                    e2.printStackTrace();
                }
            }
            return -3;
        }

        if(length < 0){
            PrinterSettings.setErrorCode(4101);
        }

        return length;
    }

    /**
     * Returns this call's byte count, -1 without a socket, -2 if the stream can't be made, -4
     * after a failed write, or -3 if closing after it fails too.
     */
    @Override
    public int write(byte[] srcBuf) {
        int len = -1;

        if (WifiTransport.socket == null) {
            PrinterSettings.setErrorCode(4099);
            return -1;
        }

        if (this.outputStream == null) {
            try {
                this.outputStream = new DataOutputStream(WifiTransport.socket
                        .getOutputStream());
            } catch (IOException e1) {
                e1.printStackTrace();
                return -2;
            }
        }

        try {
            this.outputStream.write(srcBuf);
            this.outputStream.flush();
            // size counts all bytes written through this stream: writing 4 then 6 bytes gives size
            // 10, and 10 - 4 = 6 for the second call.
            len = this.outputStream.size() - this.bytesWritten;
            this.bytesWritten += len;
        } catch (IOException e1) {
            e1.printStackTrace();
            try {
                WifiTransport.socket.shutdownOutput();
                this.outputStream.close();
                WifiTransport.socket.close();
                this.outputStream = null;
            } catch (IOException e2) {
                PrinterSettings.setErrorCode(4100);
                e2.printStackTrace();
                // The socket is closed all the same, and the next write makes a new stream.
                this.outputStream = null;
                try {
                    WifiTransport.socket.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
                return -3;
            }
            PrinterSettings.setErrorCode(4100);
            return -4;
        }

        // An empty buffer gives 0 here and also records error 4100.
        if(len <= 0){
            PrinterSettings.setErrorCode(4100);
        }

        return len;
    }

    /**
     * Empty hook, called from finalize.
     */
    public void cleanup() {

    }

    @Override
    protected void finalize() throws Throwable {
        cleanup();
        super.finalize();
    }
}
