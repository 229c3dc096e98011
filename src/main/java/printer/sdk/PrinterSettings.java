package printer.sdk;

public final class PrinterSettings {
    /**
     * Defaults to 65535, the largest value a 16-bit field can hold; the setter does not check the
     * range.
     */
    private static int maxPacketSize = 65535;

    public static int getMaxPacketSize() {
        return maxPacketSize;
    }

    public static void setMaxPacketSize(int value) {
        maxPacketSize = value;
    }

    public static void logMessage(String message) {
        // do nothing
    }
}
