/*
 * Launches MainActivity and checks that four channels answer a typical call each. COS init returns
 * 1 and the Jolimark check returns true. Print fails with code "not connect", and an install call
 * starts an activity.
 */
package me.allevan.cjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.DartSide;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsAndEachPluginAnswersOnItsChannel() throws Exception {
    DartSide dart = new DartSide();

    assertEquals(1, dart.call("plugins.allevan.me/tencent_cos", "initCosServer", null).value);
    assertEquals(true, dart.call("jolimark_print/methods", "isAvailable", null).value);
    assertEquals("not connect",
        dart.call("print_core/methods", "print", DartSide.args("data", new byte[] {1})).code);
    dart.call("version", "install", DartSide.args("path", dart.activity.getCacheDir() + "/a.apk"));
    assertNotNull(org.robolectric.Shadows.shadowOf(dart.activity).getNextStartedActivity());
  }
}
