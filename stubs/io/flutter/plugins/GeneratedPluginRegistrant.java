package io.flutter.plugins;

import io.flutter.embedding.engine.b;

/**
 * Stand-in for the registrant Flutter's tooling generates from the app's Dart packages. The app
 * has no Dart packages with Android code, so it registers nothing.
 */
public final class GeneratedPluginRegistrant {

  public static void registerWith(b flutterEngine) {}
}
