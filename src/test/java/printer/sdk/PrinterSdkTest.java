/*
 * Drives PrinterClient over Wi-Fi to a printer listening on a local port, and PrinterHelper over
 * USB through the shadowed UsbDeviceConnection. The cases are a one-way session, a two-way
 * session, paper out during preparation, an unknown printer type and a USB printer. They also
 * check the size limit on a one-way write and the error codes left in PrinterSettings. On USB, the
 * device is found only once it is added to the shadowed UsbManager.
 */
package printer.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.PrinterStandIn;
import testing.PrinterUsbConnection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterUsbConnection.class)
public class PrinterSdkTest {

  private static PrinterClient wifiClient(PrinterStandIn printer) throws Exception {
    // listen() gives the port the printer accepts on, and the client takes host:port.
    return new PrinterClient(TransportType.TRANS_WIFI, "127.0.0.1:" + printer.listen());
  }

  @Test
  public void oneWayOverWifi() throws Exception {
    PrinterStandIn printer = new PrinterStandIn(2);
    PrinterClient client = wifiClient(printer);

    // queryStyle(false) keeps the session one-way, and printer type 2 reads as thermal.
    assertTrue(client.queryStyle(false));
    assertEquals(PrinterStyle.PT_THERMAL, client.getStyle());
    assertEquals(5, client.writeData("hello".getBytes("US-ASCII")));
    // A write of 10 * 1024 + 1 bytes is refused with -1 and error code 3.
    assertEquals(-1, client.writeData(new byte[10 * 1024 + 1]));
    assertEquals(3, PrinterSettings.getErrorCode());
    // preSendData is refused on the one-way session with code 65534, yet the connection stays open
    // until close.
    assertFalse(client.preSendData());
    assertEquals(65534, PrinterSettings.getErrorCode());
    assertTrue(client.isConnected());
    assertTrue(client.close());
    assertFalse(client.isConnected());
    // Only the 5 accepted bytes reached the printer; the refused write sent nothing.
    assertEquals("hello", new String(printer.printed(), "US-ASCII"));
  }

  @Test
  public void twoWayOverWifi() throws Exception {
    PrinterStandIn printer = new PrinterStandIn(5);
    PrinterClient client = wifiClient(printer);
    byte[] job = new byte[1300];
    Arrays.fill(job, (byte) 'x');

    // This session is two-way, and type 5 reads as ink.
    assertTrue(client.queryStyle(true));
    assertEquals(PrinterStyle.PT_INK, client.getStyle());
    assertTrue(client.preSendData());
    assertEquals(1300, client.writeData(job));
    assertTrue(client.startPrint());
    assertTrue(client.waitUntilPrinted());
    assertTrue(client.clearCache());
    client.close();

    // The printer must record these 8 bytes, then the 1300 job bytes unchanged, then the other 8.
    // The calls made were preSendData, writeData and startPrint.
    byte[] start = {0x1B, 0x1D, 0x1E, 0x05, 0x06, 0x1B, 0x1D, 0x1F};
    byte[] prepare = {0x1B, 0x1D, 0x1E, 0x05, 0x07, 0x1B, 0x1D, 0x1F};
    byte[] printed = printer.printed();
    assertArrayEquals(start, Arrays.copyOfRange(printed, 0, 8));
    assertArrayEquals(job, Arrays.copyOfRange(printed, 8, 1308));
    assertArrayEquals(prepare, Arrays.copyOfRange(printed, 1308, 1316));
  }

  @Test
  public void paperOutStopsThePreparation() throws Exception {
    PrinterStandIn printer = new PrinterStandIn(0);
    // Paper out is set before connecting, so preparation fails with 0x6004 even after a successful
    // two-way query.
    printer.paperOut = true;
    PrinterClient client = wifiClient(printer);

    assertTrue(client.queryStyle(true));
    assertFalse(client.preSendData());
    assertEquals(0x6004, PrinterSettings.getErrorCode());
    client.close();
  }

  @Test
  public void unknownPrinterTypeIsRefused() throws Exception {
    PrinterClient client = wifiClient(new PrinterStandIn(3));
    // Type 3 is no known style, so queryStyle fails and leaves the client disconnected.
    assertFalse(client.queryStyle(false));
    assertFalse(client.isConnected());
  }

  @Test
  public void usbPrinter() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    PrinterHelper helper = new PrinterHelper(context);
    // No USB device is attached yet, so opening fails.
    assertFalse(helper.openConnection(5, false));

    PrinterStandIn printer = new PrinterStandIn(4);
    printer.paperOut = true;
    // Routes the shadowed connection's transfers to this printer, whose status shows paper out.
    PrinterUsbConnection.attach(printer);
    // Interface class 7, subclass 1, protocol 2 is the USB printer class in bidirectional mode. It
    // gets a bulk IN endpoint 0x81 and a bulk OUT endpoint 0x01, both with 512-byte packets.
    UsbInterface usbInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
    usbInterface.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 512, 0),
        new UsbEndpoint(0x01, 2, 512, 0)});
    UsbConfiguration configuration = new UsbConfiguration(1, "print", 0, 50);
    configuration.setInterfaces(new UsbInterface[] {usbInterface});
    UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 7072, 1, 0, 0, 0, "maker",
        "printer", "1.0", new UsbConfiguration[] {configuration}, "1", false, false, false, false,
        false).build(new IUsbSerialReader.Stub() {
          @Override
          public String getSerial(String packageName) {
            return "1";
          }
        });
    // The device is added with permission granted, so the helper can open it without asking.
    shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE))
        .addOrUpdateUsbDevice(device, true);

    assertTrue(helper.openConnection(5, false));
    // Type 4 reads as ink over USB.
    assertEquals(PrinterStyle.PT_INK, helper.getStyle());
    assertEquals(3, helper.writeData(new byte[] {7, 8, 9}));
    assertArrayEquals(new byte[] {7, 8, 9}, printer.printed());
    // The status comes from the class control request. The shadow fills it with the printer's
    // status byte, 0x02 with paper out set.
    assertArrayEquals(new byte[] {0x02}, helper.queryStatus(100));
  }
}
