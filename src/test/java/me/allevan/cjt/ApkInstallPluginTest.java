/*
 * Checks the "version" channel. An install call with a file path must start an ACTION_VIEW intent.
 * That intent's content URI must read back through the content resolver as the very bytes written.
 * Any other method on that channel answers not implemented.
 */
package me.allevan.cjt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.DartSide;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallPluginTest {

  @Test
  public void installOpensTheApkThroughTheProvider() throws Exception {
    DartSide dart = new DartSide();
    // The file sits in the activity's files dir, so the URI expected below carries it under the
    // files/ path segment with its own name.
    File apk = new File(dart.activity.getFilesDir(), "update.apk");
    byte[] bytes = {0x50, 0x4B, 3, 4, 42};
    Files.write(apk.toPath(), bytes);

    assertTrue(dart.call("version", "install", DartSide.args("path", apk.getPath())).done);

    Intent intent = shadowOf(dart.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("content://me.allevan.cjt.provider/files/update.apk", intent.getData().toString());
    assertEquals("application/vnd.android.package-archive", intent.getType());
    // The flags must be exactly these two, a new task plus read permission on the URI, with no
    // other flag set.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION,
        intent.getFlags());
    // Reading through the resolver proves the URI leads back to the written file, not just that
    // its text matches.
    try (InputStream in = dart.activity.getContentResolver().openInputStream(intent.getData())) {
      assertArrayEquals(bytes, in.readAllBytes());
    }
  }

  @Test
  public void otherMethodsAreNotImplemented() {
    // Called with null arguments, the channel must answer notImplemented rather than fail.
    assertTrue(new DartSide().call("version", "uninstall", null).notImplemented);
  }
}
