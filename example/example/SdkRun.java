/*
 * Drives PrinterClient on its own over a loopback TCP link to a type-2 PrinterStandIn, printing
 * each return value. The first pass opens with queryStyle(false), writes a short line and an 11 KB
 * block, and reads the static PrinterSettings error code right after the calls that report it.
 * After close, the same client is used again with queryStyle(true) and runs a whole job:
 * preSendData, 1300 bytes, startPrint, waitUntilPrinted and clearCache.
 */
package example;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import printer.sdk.PrinterClient;
import printer.sdk.PrinterSettings;
import printer.sdk.TransportType;
import standin.PrinterStandIn;

/**
 * The printer SDK on its own: a PrinterClient over Wi-Fi to the printer stand-in listening on
 * 127.0.0.1, first one-way, then two-way (anti-drop); prints each call and its answer.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkRun {

  @Test
  public void run() throws Exception {
    PrinterStandIn printer = new PrinterStandIn(2);
    String address = "127.0.0.1:" + printer.listen();
    PrinterClient client = new PrinterClient(TransportType.TRANS_WIFI, address);
    System.out.println("PrinterClient(TRANS_WIFI, " + address + ")");

    System.out.println("one-way queryStyle(false): " + client.queryStyle(false) + ", style " + client.getStyle());
    System.out.println("writeData(\"hello\\n\"): " + client.writeData("hello\n".getBytes(StandardCharsets.US_ASCII)));
    System.out.println("writeData(11 KB): " + client.writeData(new byte[11 * 1024])
        + ", code " + PrinterSettings.getErrorCode());
    System.out.println("preSendData: " + client.preSendData() + ", code " + PrinterSettings.getErrorCode());
    System.out.println("isConnected: " + client.isConnected());
    System.out.println("close: " + client.close());

    // A 1300-byte job of the letter x is easy to spot among the one-way bytes in the final dump.
    byte[] job = new byte[1300];
    Arrays.fill(job, (byte) 'x');
    System.out.println("two-way queryStyle(true): " + client.queryStyle(true) + ", style " + client.getStyle());
    System.out.println("preSendData: " + client.preSendData());
    System.out.println("writeData(1300 bytes): " + client.writeData(job));
    System.out.println("startPrint: " + client.startPrint());
    System.out.println("waitUntilPrinted: " + client.waitUntilPrinted());
    System.out.println("clearCache: " + client.clearCache());
    System.out.println("close: " + client.close());
    System.out.println("printer received: " + AppRun.hex(printer.printed()));
  }
}
