package io.flutter.embedding.engine.i.c;

/**
 * Stand-in for Flutter's activity-aware plugin interface (shortened name): a on attach to the
 * activity, b and c around a configuration change, e on detach.
 */
public interface a {

  void a(c binding);

  void b();

  void c(c binding);

  void e();
}
