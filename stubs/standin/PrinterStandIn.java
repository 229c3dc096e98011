package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Stand-in for the printer (a device that can't be had here). It speaks the printer's side of
 * the wire (shared/PRINTER.md): one-way it answers the raw type query and keeps everything else
 * as print data; after the switch frame it answers each frame of the two-way protocol. Every
 * answer is computed from what it received; it keeps the bytes it was asked to print.
 */
public class PrinterStandIn {
    private static final byte[] TYPE_QUERY = {0x1B, 0x1D, 0x1E, 0x04, 0x0F, 0x04};
    private static final byte[] SWITCH = {0x1A, 0x15};

    private final int type;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private byte[] pending = new byte[0];
    private boolean twoWay;
    /** The printer is out of paper: the acknowledgements and the status byte say so. */
    public volatile boolean paperOut;

    /** type: 0 24-pin, 1 9-pin, 2 thermal, 4 or 5 ink. */
    public PrinterStandIn(int type) {
        this.type = type;
    }

    /** What the host sent to be printed, in order. */
    public synchronized byte[] printed() {
        return printed.toByteArray();
    }

    /** The status byte: bit 1 paper out (bit 0 cover open, 2 cutter, 3 printing stay clear). */
    public int status() {
        return paperOut ? 0x02 : 0x00;
    }

    /** Takes length bytes the host wrote and returns the printer's answer, maybe empty. */
    public synchronized byte[] receive(byte[] data, int length) {
        byte[] joined = Arrays.copyOf(pending, pending.length + length);
        System.arraycopy(data, 0, joined, pending.length, length);
        pending = joined;
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        while (pending.length > 0) {
            int used = twoWay ? frame(answer) : oneWay(answer);
            if (used == 0) {
                break;
            }
            pending = Arrays.copyOfRange(pending, used, pending.length);
        }
        return answer.toByteArray();
    }

    /** One-way: the type query, the switch frame, or print data. Returns the bytes used. */
    private int oneWay(ByteArrayOutputStream answer) {
        if (startsWith(TYPE_QUERY)) {
            if (pending.length < 13) {
                return 0;
            }
            byte[] key = Arrays.copyOfRange(pending, 6, 10);
            answer.write(type);
            answer.write(0x04);
            answer.write(crc(key, 0, 4), 0, 4);
            return 13;
        }
        if (startsWith(SWITCH)) {
            if (pending.length < 10) {
                return 0;
            }
            if (pending[5] == 0x01 && checksumOk(pending, 10)) {
                twoWay = true;
                answer.write(ack(pending[2], 0, null), 0, 11);
                return 10;
            }
        }
        printed.write(pending, 0, pending.length);
        return pending.length;
    }

    /** Two-way: one whole frame, answered. Returns the bytes used, 0 while it is incomplete. */
    private int frame(ByteArrayOutputStream answer) {
        if (pending[0] != 0x1A) {
            return 1; // not a frame start: skipped
        }
        if (pending.length < 5) {
            return 0;
        }
        int size = (pending[3] & 0xFF) + ((pending[4] & 0xFF) << 8) + 5;
        if (pending.length < size) {
            return 0;
        }
        byte seq = pending[2];
        byte[] payload = Arrays.copyOfRange(pending, 5, size - 4);
        byte[] reply;
        if (!checksumOk(pending, size)) {
            reply = ack(seq, 2, null);
        } else {
            switch (pending[1]) {
                case 0x15: // switch to two-way
                case 0x14: // clear the cache: its answer carries the command back
                    reply = ack(seq, 0, pending[1] == 0x14 ? payload : null);
                    break;
                case 0x13: // status
                    reply = ack(seq, 0, new byte[]{(byte) status()});
                    break;
                case 0x16: { // type query
                    byte[] typeAnswer = new byte[6];
                    typeAnswer[0] = (byte) type;
                    typeAnswer[1] = 0x04;
                    System.arraycopy(crc(payload, 0, payload.length), 0, typeAnswer, 2, 4);
                    reply = ack(seq, 0, typeAnswer);
                    break;
                }
                case 0x17: // data, or with sequence FF and nothing in it, the sequence reset
                    if (seq != (byte) 0xFF || payload.length > 0) {
                        printed.write(payload, 0, payload.length);
                    }
                    reply = ack(seq, 0, null);
                    break;
                default:
                    reply = ack(seq, 1, null);
                    break;
            }
        }
        answer.write(reply, 0, reply.length);
        return size;
    }

    /** 1A 18 seq len code status [payload] crc, len = payload + 6. */
    private byte[] ack(byte seq, int code, byte[] payload) {
        int payloadLength = payload == null ? 0 : payload.length;
        byte[] reply = new byte[payloadLength + 11];
        reply[0] = 0x1A;
        reply[1] = 0x18;
        reply[2] = seq;
        reply[3] = (byte) (payloadLength + 6);
        reply[5] = (byte) code;
        reply[6] = (byte) (paperOut ? 0x09 : 0x01); // bit 0 online, bit 3 paper out
        if (payload != null) {
            System.arraycopy(payload, 0, reply, 7, payloadLength);
        }
        System.arraycopy(crc(reply, 0, reply.length - 4), 0, reply, reply.length - 4, 4);
        return reply;
    }

    /** pending and prefix match as far as both go. */
    private boolean startsWith(byte[] prefix) {
        for (int i = 0; i < prefix.length && i < pending.length; i++) {
            if (pending[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    private static boolean checksumOk(byte[] frame, int size) {
        return Arrays.equals(crc(frame, 0, size - 4), Arrays.copyOfRange(frame, size - 4, size));
    }

    /** CRC32, lowest byte first. */
    private static byte[] crc(byte[] data, int offset, int length) {
        CRC32 crc = new CRC32();
        crc.update(data, offset, length);
        long value = crc.getValue();
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * Serves the host over these pipes on a thread of its own. It reads only what is there, so
     * that pipes whose writing thread has ended do not break.
     */
    public void serve(InputStream fromHost, OutputStream toHost) {
        start(fromHost, toHost, true);
    }

    /** Listens on a free port of 127.0.0.1 and serves each connection; returns the port. */
    public int listen() throws IOException {
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    start(socket.getInputStream(), socket.getOutputStream(), false);
                }
            } catch (IOException e) {
                // the server socket closed
            }
        }, "printer-stand-in-listener");
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    /** Answers what comes in, polling or blocking on reads, until the host closes the link. */
    private void start(final InputStream fromHost, final OutputStream toHost, final boolean poll) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                while (true) {
                    int count;
                    if (poll) {
                        int available = fromHost.available();
                        if (available <= 0) {
                            Thread.sleep(2);
                            continue;
                        }
                        count = fromHost.read(buffer, 0, Math.min(available, buffer.length));
                    } else if ((count = fromHost.read(buffer)) < 0) {
                        return;
                    }
                    byte[] answer = receive(buffer, count);
                    if (answer.length > 0) {
                        toHost.write(answer);
                        toHost.flush();
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the host closed the link
            }
        }, "printer-stand-in");
        thread.setDaemon(true);
        thread.start();
    }
}
