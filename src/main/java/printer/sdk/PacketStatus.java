package printer.sdk;

/**
 * The printer's status byte as PacketUtil.parseStatus reads it: bits 0, 1, 2, 3, 6 and 7.
 */
public class PacketStatus {
    /**
     * Every flag stays false until a status byte sets it.
     */
    public boolean coverOpen = false;
    public boolean paperOut = false;
    public boolean cutterError = false;
    public boolean printing = false;
    public boolean printError = false;
    public boolean overheat = false;
}
