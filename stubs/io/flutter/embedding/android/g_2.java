package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.b;

/**
 * Stand-in for Flutter's host activity (shortened name): onCreate makes the engine and hands it
 * to C; the activity's permission answers go to the engine; onDestroy detaches the plugins.
 */
public class g_2 extends Activity {
  private b engine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    engine = new b(this);
    C(engine);
  }

  public void C(b flutterEngine) {}

  /** The engine this activity made, for the Dart side to reach its messenger. */
  public b getEngine() {
    return engine;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
    engine.onRequestPermissionsResult(requestCode, permissions, grants);
  }

  @Override
  protected void onDestroy() {
    engine.destroy();
    super.onDestroy();
  }
}
