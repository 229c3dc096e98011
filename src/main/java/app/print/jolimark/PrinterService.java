package app.print.jolimark;

import printer.sdk.PrinterClient;
import printer.sdk.PrinterStyle;
import printer.sdk.TransportType;

/**
 * The app's one printer connection. setTransport makes a new client for the address; the other
 * calls answer false, -1 or null while there is none.
 */
public class PrinterService {
    private static PrinterService instance;
    private PrinterClient client;

    private PrinterService() {
    }

    /**
     * Lazily made, and synchronized so two threads cannot each make an instance.
     */
    public static synchronized PrinterService getInstance() {
        if (instance == null) {
            instance = new PrinterService();
        }
        return instance;
    }

    /**
     * Replaces any earlier client; the calls below always use the latest one.
     */
    public void setTransport(TransportType type, String address) {
        client = new PrinterClient(type, address);
    }

    /**
     * Opens the link one-way and asks the printer its type, which sets the style.
     */
    public boolean connect() {
        // One-way link; false with no client, before any printer is asked.
        return client != null && client.queryStyle(false);
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    public boolean close() {
        return client != null && client.close();
    }

    public int send(byte[] data) {
        // -1 with no client, otherwise whatever writeData returns.
        return client == null ? -1 : client.writeData(data);
    }

    public PrinterStyle getStyle() {
        return client == null ? null : client.getStyle();
    }
}
