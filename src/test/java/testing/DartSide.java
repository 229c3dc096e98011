/*
 * Plays the Dart end of the app's channels in Robolectric tests. It launches MainActivity and
 * registers itself with the engine's messenger, recording the calls and events sent toward Dart.
 * It sends method calls whose answers land in a Reply. Each call runs the main looper once, so
 * answers posted there are ready on return; waitFor keeps idling for answers from other threads.
 * Construction also empties FileProvider's static cache so URIs follow each test's data dir.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.core.content.FileProvider;

import j.a.d.a.c;
import j.a.d.a.k_2;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import me.allevan.cjt.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The Dart side in tests: launches MainActivity and calls its channels as Dart does. */
public class DartSide implements c.Dart {
  /**
   * setup() takes the activity through create, start and resume, so the engine and its plugins
   * exist before any call.
   */
  public final ActivityController<MainActivity> controller =
      Robolectric.buildActivity(MainActivity.class).setup();
  public final MainActivity activity = controller.get();
  /** Calls the plugins made into Dart, as "channel method arguments". */
  public final List<String> calls = new ArrayList<>();
  public final List<Object> events = new ArrayList<>();

  public DartSide() {
    messenger().setDart(this);
    // Each test has its own data dir, while FileProvider keeps the roots it read first.
    try {
      // Reaches the private static field by reflection; any failure is rethrown so the test stops
      // at once.
      Field roots = FileProvider.class.getDeclaredField("sCache");
      roots.setAccessible(true);
      ((Map<?, ?>) roots.get(null)).clear();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  public c messenger() {
    return activity.getEngine().h();
  }

  public Reply call(String channel, String method, Object arguments) {
    Reply reply = new Reply();
    messenger().invoke(channel, method, arguments, reply);
    // Running the queued main-looper tasks lets an answer posted there arrive before return;
    // answers from other threads still need waitFor.
    idle();
    return reply;
  }

  @Override
  public void onCall(String channel, String method, Object arguments) {
    calls.add(channel + " " + method + " " + arguments);
  }

  @Override
  public void onEvent(String channel, Object event) {
    events.add(event);
  }

  /**
   * Alternating key, value pairs, e.g. args("path", "x") gives {path=x}. Keys must be strings, and
   * an odd count throws ArrayIndexOutOfBoundsException on the last key.
   */
  public static Map<String, Object> args(Object... keysAndValues) {
    Map<String, Object> arguments = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return arguments;
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until done, failing after ms. */
  public static void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
    // Polls every 10 ms by wall-clock time, idling the main looper each round so posted answers
    // get delivered.
    long end = System.currentTimeMillis() + ms;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("not done in " + ms + " ms");
      }
      Thread.sleep(10);
      idle();
    }
  }

  /** One call's answer. */
  public static class Reply implements k_2.d_2 {
    /**
     * done is volatile because another thread may set it while waitFor reads it. The other fields
     * are written before done, so a reader that sees done true also sees them.
     */
    public volatile boolean done;
    public boolean notImplemented;
    public Object value;
    public String code;
    public String message;
    public Object details;

    /**
     * Success: stores the result, then marks done.
     */
    @Override
    public void a(Object result) {
      value = result;
      done = true;
    }

    /**
     * Error: keeps code, message and details for the tests to read.
     */
    @Override
    public void b(String errorCode, String errorMessage, Object errorDetails) {
      code = errorCode;
      message = errorMessage;
      details = errorDetails;
      done = true;
    }

    /**
     * Only flags not implemented; value stays null.
     */
    @Override
    public void c() {
      notImplemented = true;
      done = true;
    }
  }
}
