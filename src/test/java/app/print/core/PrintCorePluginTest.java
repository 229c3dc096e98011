/*
 * Drives print_core/methods through DartSide against a PrinterStandIn attached to a shadowed
 * Bluetooth device. A connect on jolimark_print/methods must first bring PrinterService to the
 * thermal style; after that, two print calls must reach the printer in call order. The file also
 * covers the error when no link is open and checks that TaskExecutor still runs queued tasks one
 * at a time after the engine is torn down.
 */
package app.print.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import app.print.jolimark.PrinterService;
import example.AppRun;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import printer.sdk.PrinterStyle;
import standin.PrinterStandIn;
import testing.DartSide;

@RunWith(RobolectricTestRunner.class)
public class PrintCorePluginTest {

  @Test
  public void queuedJobsReachThePrinterInOrder() throws Exception {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    PrinterStandIn printer = new PrinterStandIn(2);
    AppRun.attach(printer, adapter.getRemoteDevice("00:11:22:33:44:66"));
    DartSide dart = new DartSide();
    dart.call("jolimark_print/methods", "connect", DartSide.args("address", "00:11:22:33:44:66"));
    // Polls for up to 8000 ms until the printer's type has been read, so the print calls below
    // find a link.
    DartSide.waitFor(() -> PrinterService.getInstance().getStyle() == PrinterStyle.PT_THERMAL, 8000);
    try {
      assertEquals(true,
          dart.call("print_core/methods", "print", DartSide.args("data", new byte[] {65, 66})).value);
      assertEquals(true,
          dart.call("print_core/methods", "print", DartSide.args("data", new byte[] {67})).value);

      // Each job arrives behind ten zero bytes of padding: 10 + 2 for A B, then 10 + 1 for C, 23
      // bytes in all.
      byte[] expected = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 65, 66, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 67};
      DartSide.waitFor(() -> printer.printed().length == expected.length, 5000);
      assertArrayEquals(expected, printer.printed());
      assertEquals("please add config or data",
          dart.call("print_core/methods", "print", DartSide.args()).code);
    } finally {
      // PrinterService is a process-wide singleton, so the link is closed even when an assertion
      // fails, keeping later tests from inheriting it.
      PrinterService.getInstance().close();
    }
  }

  @Test
  public void printWithoutAPrinterIsAnError() {
    // Closing first makes isConnected false, whatever an earlier test left on the shared service.
    PrinterService.getInstance().close();
    assertEquals("not connect", new DartSide()
        .call("print_core/methods", "print", DartSide.args("data", new byte[] {1})).code);
  }

  @Test
  public void tasksRunOneAfterAnotherEvenWhenDetachingShutsTheExecutorDown() throws Exception {
    DartSide dart = new DartSide();
    TaskExecutor before = TaskExecutor.getInstance();
    List<String> steps = Collections.synchronizedList(new ArrayList<>());
    CountDownLatch release = new CountDownLatch(1);
    CountDownLatch done = new CountDownLatch(3);
    for (String name : new String[] {"a", "b", "c"}) {
      // Each task blocks on release for up to 5 s, so all three are still queued or running when
      // the executor is shut down.
      before.addTask(() -> {
        steps.add(name + " starts");
        try {
          release.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
        steps.add(name + " ends");
        done.countDown();
      });
    }
    // Tearing the activity down must replace the executor, as the next line asserts, yet the three
    // tasks already queued must still finish.
    dart.controller.destroy();
    assertNotSame(before, TaskExecutor.getInstance());
    release.countDown();
    done.await(5, TimeUnit.SECONDS);
    // The strict start/end alternation shows a single worker: no task began before the one ahead
    // of it ended.
    assertEquals("[a starts, a ends, b starts, b ends, c starts, c ends]", steps.toString());
  }
}
