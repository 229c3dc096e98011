/*
 * Builds outgoing frames and checks and decodes incoming ones for the printer link. buildFrame
 * wraps data in a fixed header, a sequence byte, a length field and a trailing CRC32. parseFrame
 * verifies that CRC and the sequence byte, then unpacks the status and code bytes into a Packet.
 * Packets from parseFrame keep their CRC bytes, which containsPacket matches through
 * Packet.equals.
 */
package printer.sdk;

import java.util.List;
import java.util.zip.CRC32;
import printer.sdk.util.AppLog;

public class PacketUtil {
    //报文状态解析
    public static PacketStatus parseStatus(byte status) {
        // Each flag is one bit of the status byte, bits 0, 1, 2, 3, 6 and 7 in turn; bits 4 and 5
        // are not read. For example 0x81 yields coverOpen and overheat.
        PacketStatus ps = new PacketStatus();
        ps.coverOpen = ((status & 0x01) == 1);
        ps.paperOut = (((status >> 1) & 0x01) == 1);
        ps.cutterError = (((status >> 2) & 0x01) == 1);
        ps.printing = (((status >> 3) & 0x01) == 1);
        ps.printError = (((status >> 6) & 0x01) == 1);
        ps.overheat = (((status >> 7) & 0x01) == 1);
        return ps;
    }

    public static byte[] buildFrame(byte[] data, int packetsn) {
        // Layout is two header bytes, the sequence byte, a two-byte little-endian length, the
        // data, then four CRC bytes, so 9 bytes of overhead; the length field counts data plus 4.
        // With 3 data bytes, len is 7 and the frame is 12 bytes long.
        byte[] frame = new byte[data.length + 9];
        int len = data.length + 4;
        frame[0] = 0x1a;
        frame[1] = 0x17;
        // Only the low 8 bits are kept, so 256 is sent as 0.
        frame[2] = (byte) packetsn; // 0-255
        frame[3] = (byte) (len & 0xff);
        frame[4] = (byte) ((len >> 8) & 0xff);
        System.arraycopy(data, 0, frame, 5, data.length);
        //crc校验
        long crc32 = 0;
        CRC32 crc = new CRC32();
        try {
            // The CRC covers bytes 0 to len: header, sequence, length and data. With 3 data bytes
            // that is 8 bytes, and the CRC lands little-endian in bytes 8 to 11.
            crc.update(frame, 0, len + 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        crc32 = crc.getValue();
        AppLog.debug("addHeadMessage", "-------------- 包序号：" + packetsn);
        AppLog.debug("addHeadMessage", "-------------- crc：" + crc32);
        frame[len + 1] = (byte) (crc32 & 0xffL);
        frame[len + 2] = (byte) ((crc32 >> 8) & 0xffL);
        frame[len + 3] = (byte) ((crc32 >> 16) & 0xffL);
        frame[len + 4] = (byte) ((crc32 >> 24) & 0xffL);
        return frame;
    }


    //报文解析
    public static Packet parseFrame(byte[] buffer, int packetsn) {
        int len = buffer.length;
        // Too short to hold the header, code and status bytes read below: not a frame.
        if (len < 7) {
            return null;
        }
        // The last four bytes hold the CRC, little-endian; it is recomputed over every byte before
        // them, and a mismatch rejects the frame.
        int crcbyteposition = len - 4;

        long crc32 = 0;
        CRC32 crc = new CRC32();
        try {
            crc.update(buffer, 0, crcbyteposition);
        } catch (Exception e) {
            e.printStackTrace();
        }
        crc32 = crc.getValue();
        long crc32buf = (((long) buffer[crcbyteposition]) & 0xffL) + ((((long) buffer[crcbyteposition + 1]) & 0xffL) << 8) + ((((long) buffer[crcbyteposition + 2]) & 0xffL) << 16) + ((((long) buffer[crcbyteposition + 3]) & 0xffL) << 24);
        if (crc32 != crc32buf) {
            return null;
        }

        // The sequence byte must equal packetsn read as unsigned, or be 0xff, which passes for any
        // packetsn.
        if ((buffer[2] & 0xff) != packetsn && buffer[2] != (byte) 0xff) {
            return null;
        }
        Packet packet = new Packet();

        // 25 is the default frameSize; a payload raises it to 32 below.
        packet.frameSize = 25;

        // Byte 6 is the status byte: bits 0, 1, 2, 3, 5 and 6 set the flags, a different layout
        // from the one parseStatus reads; bits 4 and 7 are unused here.
        packet.online = ((buffer[6] & 0x01) == 1);
        packet.drawerOpen = (((buffer[6] >> 1) & 0x01) == 1);
        packet.coverOpen = (((buffer[6] >> 2) & 0x01) == 1);
        packet.paperOut = (((buffer[6] >> 3) & 0x01) == 1);
        packet.cutterError = (((buffer[6] >> 5) & 0x01) == 1);
        packet.overheat = (((buffer[6] >> 6) & 0x01) == 1);

        // Byte 5 is the code: values 0 to 5 map to kinds 17 to 22, and any other value leaves kind
        // at -1.
        switch (buffer[5]) {
            case 0:
                packet.kind = 17;
                // The payload is the bytes from index 7 up to the CRC, len minus 11 of them. A
                // 15-byte frame gives 4 payload bytes from indexes 7 to 10.
                if (len > 11) {
                    packet.payload = new byte[len - 11];
                    for (int i = 7; i < len - 4; i++) {
                        packet.payload[i - 7] = buffer[i];
                    }
                    packet.frameSize = 32;
                }
                break;
            case 1:
                packet.kind = 18;
                break;
            case 2:
                packet.kind = 19;
                break;
            case 3:
                packet.kind = 20;
                break;
            case 4:
                packet.kind = 21;
                break;
            case 5:
                packet.kind = 22;
                break;
        }
        // The CRC bytes are kept so that Packet.equals can match this packet against others.
        packet.checksum = new byte[4];
        packet.checksum[0] = buffer[len - 4];
        packet.checksum[1] = buffer[len - 3];
        packet.checksum[2] = buffer[len - 2];
        packet.checksum[3] = buffer[len - 1];
        return packet;
    }

    //search specific packet in a list
    public static boolean containsPacket(List<Packet> plist, Packet p) {
        // Membership goes through Packet.equals, so a match means equal checksum bytes, not the
        // same object.
        if (plist == null || p == null)
            return false;
        return plist.contains(p);
    }
}
