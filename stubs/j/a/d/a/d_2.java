package j.a.d.a;

/** Stand-in for Flutter's event channel (shortened name): d sets its stream handler. */
public class d_2 {
  private final c messenger;
  private final String name;

  public d_2(c messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void d(d_3 handler) {
    messenger.setStreamHandler(name, handler);
  }

  /** Starts (a) and stops (b) the stream when Dart listens and cancels. */
  public interface d_3 {
    void a(Object arguments, b events);

    void b(Object arguments);
  }

  /** Sends one event to Dart. */
  public interface b {
    void a(Object event);
  }
}
