package io.flutter.embedding.engine.i.c;

import android.app.Activity;

/**
 * Stand-in for Flutter's activity binding (shortened name): d gives the activity, a adds a
 * listener for the answers to permission requests.
 */
public interface c {

  Activity d();

  void a(j.a.d.a.p listener);
}
