package io.flutter.embedding.engine;

import android.app.Activity;

import io.flutter.embedding.engine.i.a;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Flutter engine (shortened name). It runs no Dart: it holds the messenger that
 * the Dart side reaches the plugins through, attaches plugins to itself and to its activity, and
 * passes the activity's permission answers to the listeners the plugins added.
 */
public class b {
  private final j.a.d.a.c messenger = new j.a.d.a.c();
  private final List<a> plugins = new ArrayList<>();
  private final List<j.a.d.a.p> permissionListeners = new ArrayList<>();
  private final a.b pluginBinding;
  private final io.flutter.embedding.engine.i.c.c activityBinding;

  public b(final Activity activity) {
    pluginBinding = new a.b(activity.getApplicationContext(), this);
    activityBinding =
        new io.flutter.embedding.engine.i.c.c() {
          @Override
          public Activity d() {
            return activity;
          }

          @Override
          public void a(j.a.d.a.p listener) {
            permissionListeners.add(listener);
          }
        };
  }

  public j.a.d.a.c h() {
    return messenger;
  }

  public io.flutter.embedding.engine.i.b o() {
    return plugin -> {
      // Adds the plugin even if it is already there; Flutter skips a plugin class already added.
      plugins.add(plugin);
      plugin.d(pluginBinding);
      if (plugin instanceof io.flutter.embedding.engine.i.c.a) {
        ((io.flutter.embedding.engine.i.c.a) plugin).a(activityBinding);
      }
    };
  }

  /** The activity's answer to a permission request; true when a listener took it. */
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
    // Stops at the first listener that takes the answer; Flutter asks every listener.
    for (j.a.d.a.p listener : new ArrayList<>(permissionListeners)) {
      if (listener.onRequestPermissionsResult(requestCode, permissions, grants)) {
        return true;
      }
    }
    return false;
  }

  /** Detaches every plugin from the activity, then from the engine. */
  public void destroy() {
    for (a plugin : plugins) {
      if (plugin instanceof io.flutter.embedding.engine.i.c.a) {
        ((io.flutter.embedding.engine.i.c.a) plugin).e();
      }
      plugin.g(pluginBinding);
    }
    plugins.clear();
    permissionListeners.clear();
  }
}
