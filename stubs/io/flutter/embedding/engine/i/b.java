package io.flutter.embedding.engine.i;

/** Stand-in for the Flutter engine's plugin registry (shortened name): i attaches a plugin. */
public interface b {

  void i(a plugin);
}
