package io.flutter.embedding.engine.i;

import android.content.Context;

/**
 * Stand-in for the Flutter engine's plugin interface (shortened name): the engine calls d when it
 * attaches the plugin and g when it detaches it.
 */
public interface a {

  void d(b binding);

  void g(b binding);

  /** What the engine hands a plugin: the application context, the messenger and the engine. */
  class b {
    private final Context context;
    private final io.flutter.embedding.engine.b engine;

    public b(Context context, io.flutter.embedding.engine.b engine) {
      this.context = context;
      this.engine = engine;
    }

    public Context a() {
      return context;
    }

    public j.a.d.a.c b() {
      return engine.h();
    }

    public io.flutter.embedding.engine.b d() {
      return engine;
    }
  }
}
