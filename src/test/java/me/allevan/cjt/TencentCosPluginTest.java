/*
 * Tests the tencent_cos channel against a COS service whose buckets are folders on disk. Before
 * each test the bucket directory points at a fresh temporary folder. The tests check the platform
 * version string and the init result. An upload must copy the file under a digit-prefixed key and
 * answer its URL. Uploading a missing file must answer an error whose details carry the object
 * URL.
 */
package me.allevan.cjt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import com.tencent.cos.xml.CosXmlSimpleService;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.DartSide;
import testing.DartSide.Reply;

@RunWith(RobolectricTestRunner.class)
public class TencentCosPluginTest {
  private static final String URL = "https://labels-1250000000.cos.ap-guangzhou.myqcloud.com/";

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private File bucketRoot;

  @Before
  public void setUp() throws Exception {
    bucketRoot = folder.newFolder("buckets");
    // This runs before each test, so CosXmlSimpleService.objectFile resolves buckets under this
    // run's temporary folder instead of the shared temp-dir default.
    System.setProperty(CosXmlSimpleService.BUCKET_DIR_PROPERTY, bucketRoot.getPath());
  }

  /**
   * signUrl and cookie are empty; cosPath "notes/" is the prefix the stored name goes after.
   */
  private static Map<String, Object> upload(String localPath) {
    return DartSide.args("appID", "1250000000", "bucket", "labels", "region", "ap-guangzhou",
        "signUrl", "", "cookie", "", "localPath", localPath, "cosPath", "notes/");
  }

  @Test
  public void platformVersionAndInit() {
    DartSide dart = new DartSide();
    assertEquals("Android " + Build.VERSION.RELEASE,
        dart.call("plugins.allevan.me/tencent_cos", "getPlatformVersion", null).value);
    assertEquals(1, dart.call("plugins.allevan.me/tencent_cos", "initCosServer", null).value);
  }

  @Test
  public void uploadStoresTheFileInTheBucket() throws Exception {
    DartSide dart = new DartSide();
    File note = folder.newFile("note.txt");
    Files.write(note.toPath(), "hello bucket".getBytes("UTF-8"));

    Reply reply = dart.call("plugins.allevan.me/tencent_cos", "upload",
        upload("file://" + note.getPath()));
    // The copy runs on its own thread, so waitFor keeps idling the main looper until the reply is
    // done, failing after 5 s.
    DartSide.waitFor(() -> reply.done, 5000);

    String url = (String) reply.value;
    // Dots in URL are escaped so they match only themselves; the rest accepts notes/, one or more
    // digits, then note.txt, e.g. notes/123note.txt.
    assertTrue(url, url.matches(URL.replace(".", "\\.") + "notes/\\d+note\\.txt"));
    // Maps the URL back to disk: the folder labels-1250000000, plus the key after the base URL,
    // e.g. notes/123note.txt.
    File stored = new File(bucketRoot, "labels-1250000000/" + url.substring(URL.length()));
    assertArrayEquals(Files.readAllBytes(note.toPath()), Files.readAllBytes(stored.toPath()));
  }

  @Test
  public void uploadOfAMissingFileIsAnError() throws Exception {
    DartSide dart = new DartSide();
    Reply reply = dart.call("plugins.allevan.me/tencent_cos", "upload", upload("/no/such.txt"));
    DartSide.waitFor(() -> reply.done, 5000);

    // The copy fails, and the answer carries this code, a message naming the missing path, and the
    // object URL as details.
    assertEquals("server exception empty", reply.code);
    assertTrue(reply.message, reply.message.contains("/no/such.txt"));
    assertTrue((String) reply.details, ((String) reply.details).startsWith(URL + "notes/"));
  }
}
