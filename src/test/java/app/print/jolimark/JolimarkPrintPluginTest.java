/*
 * Exercises jolimark_print/methods and the jolimark_print/state stream from the Dart side through
 * DartSide, with Robolectric's Bluetooth shadows in place of the radio and PrinterStandIn
 * answering on the printer's socket. Each test gets a fresh DartSide with Bluetooth on, and
 * tearDown closes the shared PrinterService link so no test sees another's connection. The cases
 * cover adapter state codes, the location permission in front of scanning, connecting and printing
 * a test page and an image, argument and link errors, and the events sent for Bluetooth and link
 * changes.
 */
package app.print.jolimark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import example.AppRun;
import java.io.File;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import printer.sdk.PrinterClient;
import printer.sdk.PrinterStyle;
import printer.sdk.util.ArrayUtils;
import standin.PrinterStandIn;
import testing.DartSide;
import testing.DartSide.Reply;

@RunWith(RobolectricTestRunner.class)
public class JolimarkPrintPluginTest {
  private static final String METHODS = "jolimark_print/methods";
  private static final String PRINTER = "00:11:22:33:44:55";
  /**
   * The shadowed default adapter, enabled before each test and also used to make remote devices by
   * address.
   */
  private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
  private DartSide dart;

  @Before
  public void setUp() {
    shadowOf(adapter).setEnabled(true);
    dart = new DartSide();
  }

  @After
  public void tearDown() {
    // PrinterService outlives each test, so its link is closed here.
    PrinterService.getInstance().close();
  }

  /**
   * Drains every activity started since the last drain and keeps the newest, here the latest
   * permission request; null when nothing was started.
   */
  private static Intent lastPermissionRequest(DartSide dart) {
    Intent request = null;
    for (Intent started; (started = shadowOf(dart.activity).getNextStartedActivity()) != null; ) {
      request = started;
    }
    return request;
  }

  @Test
  public void stateAndAvailability() {
    // The adapter's state passes through as Android's code, 12 for on and 13 for turning off,
    // while the BLE-only state set below is answered as 0.
    assertEquals(12, dart.call(METHODS, "state", null).value);
    assertEquals(true, dart.call(METHODS, "isAvailable", null).value);
    assertEquals(true, dart.call(METHODS, "isOn", null).value);
    shadowOf(adapter).setState(BluetoothAdapter.STATE_TURNING_OFF);
    assertEquals(13, dart.call(METHODS, "state", null).value);
    shadowOf(adapter).setState(BluetoothAdapter.STATE_BLE_ON);
    assertEquals(0, dart.call(METHODS, "state", null).value);
  }

  @Test
  public void scanAsksForLocationAndReportsNamedDevices() {
    Reply first = dart.call(METHODS, "startScan", null);
    // asked again while its request is open, Android answers the first at once, with nothing
    Reply denied = dart.call(METHODS, "startScan", null);
    assertEquals("no_permissions", first.code);
    // Denying answers the second request, whose reply was held until now.
    AppRun.answer(dart.activity, lastPermissionRequest(dart), false);
    assertEquals("no_permissions", denied.code);

    // A fresh request after the denial is granted, and startScan then completes with no error
    // code.
    Reply granted = dart.call(METHODS, "startScan", null);
    AppRun.answer(dart.activity, lastPermissionRequest(dart), true);
    assertTrue(granted.done);
    assertNull(granted.code);

    BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
    shadowOf(device).setName("Printer-A");
    RuntimeEnvironment.getApplication().sendBroadcast(
        new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    DartSide.idle();
    // The found device reaches Dart as the first recorded call, a ScanResult whose argument map
    // carries the address and the name.
    String scanResult = dart.calls.get(0);
    assertTrue(scanResult, scanResult.startsWith(METHODS + " ScanResult {")
        && scanResult.contains("address=AA:BB:CC:DD:EE:01") && scanResult.contains("name=Printer-A"));
    assertTrue(dart.call(METHODS, "stopScan", null).done);
  }

  @Test
  public void connectPrintsTheTestPageAndTheImageThenDisconnects() throws Exception {
    PrinterStandIn printer = new PrinterStandIn(1);
    AppRun.attach(printer, adapter.getRemoteDevice(PRINTER));

    assertEquals(true, dart.call(METHODS, "connect", DartSide.args("address", PRINTER)).value);
    DartSide.waitFor(() -> PrinterService.getInstance().getStyle() == PrinterStyle.PT_DOT9, 8000);
    assertEquals(true, dart.call(METHODS, "isConnected", null).value);

    // print sends TestPage.buildTestPage() rather than the given byte, so the data only has to be
    // present.
    assertEquals(true, dart.call(METHODS, "print", DartSide.args("data", new byte[] {1})).value);
    byte[] testPage = TestPage.buildTestPage();
    DartSide.waitFor(() -> printer.printed().length == testPage.length, 5000);
    assertArrayEquals(testPage, printer.printed());

    File png = new File(dart.activity.getCacheDir(), "label.png");
    AppRun.writeImage(png);
    assertEquals(true, dart.call(METHODS, "printImage", DartSide.args("data", png.getPath())).value);
    Bitmap bitmap = BitmapFactory.decodeFile(png.getPath());
    // An image job is INITIALIZE, SET_UNIT and SET_PAGE_SIZE, then the bitmap encoded for PT_DOT9,
    // then one 0x0C byte, all following the test page already received.
    byte[] image = ArrayUtils.concat(ArrayUtils.concat(ArrayUtils.concat(PrintCommands.INITIALIZE,
        PrintCommands.SET_UNIT), PrintCommands.SET_PAGE_SIZE),
        PrinterClient.encodeBitmap(PrinterStyle.PT_DOT9, bitmap));
    byte[] expected = ArrayUtils.append(ArrayUtils.concat(testPage, image), (byte) 0x0C);
    DartSide.waitFor(() -> printer.printed().length == expected.length, 5000);
    assertArrayEquals(expected, printer.printed());

    // A missing data key and an explicit null are rejected with the same code.
    assertEquals("please add config or data", dart.call(METHODS, "print", DartSide.args()).code);
    assertEquals("please add config or data",
        dart.call(METHODS, "print", DartSide.args("data", null)).code);
    assertEquals(true, dart.call(METHODS, "disconnect", null).value);
    // After disconnect the link reports closed, so tearDown's close finds nothing open.
    assertEquals(false, dart.call(METHODS, "isConnected", null).value);
  }

  @Test
  public void callsThatNeedAnAddressOrALink() {
    // Without an address, connect fails on its argument; print and printImage fail on the missing
    // link before the path is used.
    assertEquals("invalid_argument", dart.call(METHODS, "connect", DartSide.args()).code);
    assertEquals("not connect", dart.call(METHODS, "print", DartSide.args("data", new byte[] {1})).code);
    assertEquals("not connect", dart.call(METHODS, "printImage", DartSide.args("data", "/x.png")).code);
  }

  @Test
  public void stateStreamCarriesBluetoothAndLinkChanges() {
    // Subscribes before any broadcast so that each one below can become an event.
    dart.messenger().listen("jolimark_print/state", null);
    DartSide.idle();
    BluetoothDevice device = adapter.getRemoteDevice(PRINTER);
    android.app.Application app = RuntimeEnvironment.getApplication();
    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
    app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    DartSide.idle();
    // Bluetooth off arrives as its Android code 10, a link coming up as 1 and going down as 0, in
    // broadcast order.
    assertEquals(Arrays.asList(10, 1, 0), dart.events);
  }
}
