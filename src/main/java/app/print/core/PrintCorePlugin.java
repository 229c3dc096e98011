/*
 * Serves one method channel whose print call checks the shared PrinterService link and the data
 * argument, replies true at once, and leaves the sending to a TaskExecutor task. d opens the
 * channel on the binding's messenger and makes this object its handler; g removes the handler and
 * shuts the executor down.
 */
package app.print.core;

import android.app.Activity;

import app.print.jolimark.PrinterService;

import io.flutter.embedding.engine.i.a;

import j.a.d.a.j_2;
import j.a.d.a.k_2;

/**
 * "print_core/methods": print queues the bytes on TaskExecutor, so jobs reach the printer one
 * after another, each behind the padding of PrintChunks.
 */
public class PrintCorePlugin implements a, k_2.c {

  private k_2 channel;

  public PrintCorePlugin(Activity activity) {
  }

  @Override
  public void f(j_2 call, k_2.d_2 result) {
    // Any other method gets result.c(), which the AppRun harness prints as not implemented.
    if (!"print".equals(call.a)) {
      result.c();
      return;
    }
    final PrinterService printerService = PrinterService.getInstance();
    // The link is checked once, on the calling thread, before anything is queued.
    if (!printerService.isConnected()) {
      result.b("not connect", "state not right", null);
      return;
    }
    final byte[] data = (byte[]) call.a("data");
    if (data == null) {
      result.b("please add config or data", "", null);
      return;
    }
    TaskExecutor.getInstance().addTask(
        () -> {
          // Each chunk from wrapWithPadding goes out through a separate send call.
          for (byte[] chunk : PrintChunks.wrapWithPadding(data)) {
            printerService.send(chunk);
          }
        });
    // true only means queued: the reply goes out before any chunk reaches the printer.
    result.a(true);
  }

  @Override
  public void d(a.b binding) {
    channel = new k_2(binding.b(), "print_core/methods");
    channel.e(this);
  }

  @Override
  public void g(a.b binding) {
    channel.e(null);
    channel = null;
    // After this, getInstance hands out a new executor, as PrintCorePluginTest asserts.
    TaskExecutor.getInstance().shutdown();
  }
}
