package j.a.d.a;

/**
 * Stand-in for Flutter's method channel (shortened name): e sets the handler of the calls Dart
 * makes, c calls a method on the Dart side.
 */
public class k_2 {
  private final j.a.d.a.c messenger;
  private final String name;

  public k_2(j.a.d.a.c messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void e(c handler) {
    messenger.setMethodHandler(name, handler);
  }

  public void c(String method, Object arguments) {
    messenger.sendToDart(name, method, arguments);
  }

  /** Handles a call from Dart. */
  public interface c {
    void f(j_2 call, d_2 result);
  }

  /** The answer to one call: a success, an error, or not implemented. */
  public interface d_2 {
    void a(Object result);

    void b(String errorCode, String errorMessage, Object errorDetails);

    void c();
  }
}
