/*
 * Activity whose C hook passes five locally written plugins, each built with this activity,
 * through flutterEngine.o().i. GeneratedPluginRegistrant.registerWith runs after them, and
 * onCreate only defers to the superclass.
 */
package me.allevan.cjt;

import android.os.Bundle;

import io.flutter.embedding.android.g_2;
import io.flutter.plugins.GeneratedPluginRegistrant;

import app.print.core.PrintCorePlugin;
import app.print.jolimark.JolimarkPrintPlugin;

public class MainActivity extends g_2 {

  @Override
  public void C(io.flutter.embedding.engine.b flutterEngine) {
    flutterEngine.o().i(new AppPlugin(this));
    flutterEngine.o().i(new ApkInstallPlugin(this));
    flutterEngine.o().i(new PrintCorePlugin(this));
    flutterEngine.o().i(new TencentCosPlugin(this));
    flutterEngine.o().i(new JolimarkPrintPlugin(this));
    GeneratedPluginRegistrant.registerWith(flutterEngine);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
}
