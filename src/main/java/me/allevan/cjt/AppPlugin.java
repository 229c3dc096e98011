/*
 * Its constructor ignores the activity and both callbacks d and g are empty, so it keeps no state.
 */
package me.allevan.cjt;

import android.app.Activity;

import io.flutter.embedding.engine.i.a;

/**
 * 应用自身的插件：随引擎注册，没有通道
 */
public class AppPlugin implements a {

  public AppPlugin(Activity activity) {
  }

  @Override
  public void d(a.b binding) {
  }

  @Override
  public void g(a.b binding) {
  }
}
