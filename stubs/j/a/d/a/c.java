package j.a.d.a;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Flutter's binary messenger (shortened name). Channels register their handlers
 * here by name. The Dart side, played by whoever holds the messenger, invokes methods and listens
 * to event streams through it; like Flutter, handlers run on the main thread and an exception a
 * handler throws becomes an error reply. Calls and events the plugins send to Dart go to the
 * {@link Dart} set here.
 */
public class c {

  /** What Dart receives from the plugins. */
  public interface Dart {
    void onCall(String channel, String method, Object arguments);

    void onEvent(String channel, Object event);
  }

  private final Map<String, k_2.c> methodHandlers = new HashMap<>();
  private final Map<String, d_2.d_3> streamHandlers = new HashMap<>();
  private final Handler mainThread = new Handler(Looper.getMainLooper());
  private Dart dart;

  public void setDart(Dart dart) {
    this.dart = dart;
  }

  /** Dart invokes method on channel; reply gets the handler's answer, or c() when none. */
  public void invoke(final String channel, final String method, final Object arguments,
      final k_2.d_2 reply) {
    mainThread.post(() -> {
      k_2.c handler = methodHandlers.get(channel);
      if (handler == null) {
        reply.c();
        return;
      }
      try {
        handler.f(new j_2(method, arguments), reply);
      } catch (RuntimeException e) {
        reply.b("error", e.getMessage(), null);
      }
    });
  }

  /** Dart starts listening to the event channel's stream. */
  public void listen(final String channel, final Object arguments) {
    mainThread.post(() -> {
      d_2.d_3 handler = streamHandlers.get(channel);
      if (handler != null) {
        handler.a(arguments, event -> dart.onEvent(channel, event));
      }
    });
  }

  void setMethodHandler(String channel, k_2.c handler) {
    if (handler == null) {
      methodHandlers.remove(channel);
    } else {
      methodHandlers.put(channel, handler);
    }
  }

  void setStreamHandler(String channel, d_2.d_3 handler) {
    streamHandlers.put(channel, handler);
  }

  void sendToDart(String channel, String method, Object arguments) {
    if (dart != null) {
      dart.onCall(channel, method, arguments);
    }
  }
}
