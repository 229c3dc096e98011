/*
 * Points an intent at a file with a MIME type: from API 24 (N) up through a FileProvider content
 * URI plus grant flags, below that as a plain file URI with no flags.
 */
package me.allevan.cjt;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 给 Intent 设置文件数据：7.0 及以上经 CjtPickerProvider 给出 content URI 并授权读（可选写）
 */
public class IntentFileHelper {

  public static void setIntentDataAndType(
      Context context, Intent intent, String type, File file, boolean writeAble) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // The authority is the package name plus .provider; getUriForFile throws
      // IllegalArgumentException unless a provider with that authority has paths covering the
      // file.
      Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
      intent.setDataAndType(uri, type);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      if (writeAble) {
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      }
    } else {
      intent.setDataAndType(Uri.fromFile(file), type);
    }
  }
}
