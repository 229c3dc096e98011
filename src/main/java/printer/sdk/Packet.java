/*
 * Carries one decoded printer frame: status flags, optional payload, kind code, frame size and the
 * four CRC bytes from its tail, all set by PacketUtil.parseFrame; until then fields hold false,
 * null or -1.
 */
package printer.sdk;

import java.io.Serializable;

public class Packet implements Serializable {
    public boolean online = false;
    public boolean drawerOpen = false;
    public boolean coverOpen = false;
    public boolean paperOut = false;
    public boolean cutterError = false;
    public boolean overheat = false;
    public byte[] payload = null;
    public int kind = -1;
    public int frameSize = -1;
    public byte[] checksum = null;

    @Override
    public boolean equals(Object obj) {
        // Equality rests on the checksum bytes alone; a null or different-length checksum on
        // either side makes the packets unequal.
        boolean ret = true;
        Packet otherPacket = (Packet) obj;
        byte[] buf = otherPacket.checksum;
        if (checksum == null || buf == null || (checksum.length != buf.length)) {
            return false;
        }
        for (int i = 0; i < checksum.length; i++) {
            if (checksum[i] != buf[i]) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
