/*
 * Lets the Flutter side install an APK file. d builds the handler on the binding's messenger and g
 * clears it, so d must run before g, since teardownChannel reads channel. The handler passes an
 * "install" call's path to installApk, which starts an ACTION_VIEW intent with the package-archive
 * MIME type.
 */
package me.allevan.cjt;

import android.app.Activity;
import android.content.Intent;

import io.flutter.embedding.engine.i.a;

import j.a.d.a.k_2;

import java.io.File;

/**
 * 安卓端插件：通过 "version" 通道接收 install 调用，安装指定路径的 APK
 */
public class ApkInstallPlugin implements a {

  private Activity activity;
  private k_2 channel;

  public ApkInstallPlugin(Activity activity) {
    this.activity = activity;
  }

  private void installApk(String path) {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // IntentFileHelper is given this activity, so the intent can only be built while the activity
    // passed to the constructor is usable.
    me.allevan.cjt.IntentFileHelper.setIntentDataAndType(
        activity, intent, "application/vnd.android.package-archive", new File(path), false);
    activity.startActivity(intent);
  }

  private void setupChannel(j.a.d.a.c messenger) {
    channel = new k_2(messenger, "version");
    channel.e(
        (call, result) -> {
          if ("install".equals(call.a)) {
            // A missing "path" leaves path null, and new File(null) throws NullPointerException
            // before result.a is reached.
            String path = (String) call.a("path");
            installApk(path);
            result.a(null);
          } else {
            result.c();
          }
        });
  }

  private void teardownChannel() {
    channel.e(null);
    channel = null;
  }

  @Override
  public void d(a.b binding) {
    setupChannel(binding.b());
  }

  @Override
  public void g(a.b binding) {
    teardownChannel();
  }
}
