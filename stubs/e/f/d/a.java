package e.f.d;

import android.content.Context;

import androidx.core.content.ContextCompat;

/** Shortened name of androidx.core's ContextCompat: hands on to the real one. */
public final class a {

  public static int a(Context context, String permission) {
    return ContextCompat.checkSelfPermission(context, permission);
  }
}
