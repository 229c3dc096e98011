package printer.sdk;

public final class PrinterSettings {
    /**
     * The code of the last failure the SDK recorded; 65535 (0xFFFF) while none has been.
     */
    private static int errorCode = 65535;

    public static int getErrorCode() {
        return errorCode;
    }

    public static void setErrorCode(int value) {
        errorCode = value;
    }

    public static void logMessage(String message) {
        // do nothing
    }
}
