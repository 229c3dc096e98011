package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import com.tencent.cos.xml.CosXmlSimpleService;
import j.a.d.a.c;
import j.a.d.a.k_2;
import me.allevan.cjt.MainActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.PrinterStandIn;

/**
 * Plays the Dart side of the app, and Android's part around it. It launches MainActivity, listens
 * to jolimark_print/state, then runs the lines of the file named by -Dcalls:
 *
 * <pre>
 * CHANNEL METHOD [JSON arguments]   a call, as Dart makes it (a list of numbers is a byte[])
 * wait MS                            lets background work go on, running the main looper
 * answer granted|denied              the user's answer to the permission request
 * found ADDRESS NAME                 Android reports a Bluetooth device found
 * bluetooth on|off                   Bluetooth is switched on or off
 * acl connected|disconnected ADDRESS a device's link comes up or goes down
 * </pre>
 *
 * ${png}, ${apk} and ${file} in a line stand for a PNG image, an APK and a text file made for the
 * run. It prints every reply, every call into Dart, every event, every activity the app starts,
 * and at the end what the printer stand-in received and what the COS bucket holds.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
  static final String PRINTER_ADDRESS = "00:11:22:33:44:55";
  static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  private final List<String> unanswered = new ArrayList<>();
  private Intent permissionRequest;

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    if (System.getProperty(CosXmlSimpleService.BUCKET_DIR_PROPERTY) == null) {
      System.setProperty(CosXmlSimpleService.BUCKET_DIR_PROPERTY,
          Files.createTempDirectory("cos-buckets").toString());
    }
    File bucketDir = new File(System.getProperty(CosXmlSimpleService.BUCKET_DIR_PROPERTY));
    File png = new File(app.getCacheDir(), "label.png");
    File apk = new File(app.getCacheDir(), "update.apk");
    File upload = new File(app.getCacheDir(), "note.txt");
    writeImage(png);
    Files.write(apk.toPath(), "PK\u0003\u0004 an update".getBytes(StandardCharsets.UTF_8));
    Files.write(upload.toPath(), "a note for the bucket".getBytes(StandardCharsets.UTF_8));

    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    PrinterStandIn printer = new PrinterStandIn(Integer.getInteger("printer.type", 0));
    attach(printer, adapter.getRemoteDevice(PRINTER_ADDRESS));

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    c messenger = activity.getEngine().h();
    messenger.setDart(
        new c.Dart() {
          @Override
          public void onCall(String channel, String method, Object arguments) {
            System.out.println("dart <- " + channel + " " + method + " " + show(arguments));
          }

          @Override
          public void onEvent(String channel, Object event) {
            System.out.println("event <- " + channel + ": " + show(event));
          }
        });
    messenger.listen("jolimark_print/state", null);
    idle();

    for (String line : Files.readAllLines(new File(System.getProperty("calls")).toPath())) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      line = line.replace("${png}", png.getPath()).replace("${apk}", apk.getPath())
          .replace("${file}", upload.getPath());
      System.out.println("> " + line);
      String[] words = line.split("\\s+", 3);
      switch (words[0]) {
        case "wait":
          long end = System.currentTimeMillis() + Long.parseLong(words[1]);
          while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
          }
          break;
        case "answer":
          boolean granted = "granted".equals(words[1]);
          answer(activity, permissionRequest, granted);
          break;
        case "found":
          BluetoothDevice device = adapter.getRemoteDevice(words[1]);
          shadowOf(device).setName(words[2]);
          app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
              .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
          break;
        case "bluetooth":
          boolean on = "on".equals(words[1]);
          shadowOf(adapter).setEnabled(on);
          app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
              .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
          break;
        case "acl":
          app.sendBroadcast(new Intent("connected".equals(words[1])
                  ? BluetoothDevice.ACTION_ACL_CONNECTED : BluetoothDevice.ACTION_ACL_DISCONNECTED)
              .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(words[2])));
          break;
        default:
          call(messenger, words[0], words[1], words.length > 2 ? parse(words[2]) : null);
      }
      idle();
      showStartedActivities(app, activity);
    }

    for (String call : unanswered) {
      System.out.println(call + " -> no reply");
    }
    System.out.println("printer received: " + hex(printer.printed()));
    try (Stream<java.nio.file.Path> files = Files.walk(bucketDir.toPath())) {
      for (Iterator<java.nio.file.Path> it = files.filter(Files::isRegularFile).iterator(); it.hasNext(); ) {
        java.nio.file.Path stored = it.next();
        System.out.println("cos bucket holds " + bucketDir.toPath().relativize(stored)
            + ", same bytes as " + upload.getName() + ": "
            + java.util.Arrays.equals(Files.readAllBytes(stored), Files.readAllBytes(upload.toPath())));
      }
    }
  }

  /** Android's part: the paired printer answers on the serial-port socket the app will open. */
  public static void attach(PrinterStandIn printer, BluetoothDevice device) throws Exception {
    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
    printer.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
  }

  /** The user answers the permission request the activity made last. */
  public static void answer(Activity activity, Intent request, boolean granted) {
    String[] permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    int[] results = new int[permissions.length];
    for (int i = 0; i < permissions.length; i++) {
      if (granted) {
        shadowOf(activity.getApplication()).grantPermissions(permissions[i]);
      }
      results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
    }
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
  }

  private void call(c messenger, final String channel, final String method, Object arguments) {
    final String name = channel + " " + method;
    unanswered.add(name);
    messenger.invoke(channel, method, arguments,
        new k_2.d_2() {
          @Override
          public void a(Object result) {
            answered("success " + show(result));
          }

          @Override
          public void b(String code, String message, Object details) {
            answered("error(" + code + ", " + message + ", " + show(details) + ")");
          }

          @Override
          public void c() {
            answered("not implemented");
          }

          private void answered(String reply) {
            unanswered.remove(name);
            System.out.println(name + " -> " + reply);
          }
        });
  }

  private void showStartedActivities(Application app, MainActivity activity) throws Exception {
    Intent started;
    while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
      if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
        permissionRequest = started;
      }
      System.out.println("android started: " + started.getAction() + " " + started.getData()
          + " type " + started.getType() + " flags 0x" + Integer.toHexString(started.getFlags()));
      if (started.getData() != null && "content".equals(started.getData().getScheme())) {
        try (InputStream in = app.getContentResolver().openInputStream(started.getData())) {
          System.out.println("android opened " + started.getData() + ": "
              + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
      }
    }
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A 48 x 30 image, black on its left half. */
  public static void writeImage(File file) throws Exception {
    BufferedImage image = new BufferedImage(48, 30, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 30; y++) {
      for (int x = 0; x < 48; x++) {
        image.setRGB(x, y, x < 24 ? 0x000000 : 0xFFFFFF);
      }
    }
    ImageIO.write(image, "png", file);
  }

  /** JSON arguments as Dart sends them: objects are maps, lists of numbers byte[]. */
  static Object parse(String json) throws Exception {
    return value(new JSONObject(json));
  }

  private static Object value(Object json) throws Exception {
    if (json instanceof JSONObject) {
      Map<String, Object> map = new LinkedHashMap<>();
      for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, value(((JSONObject) json).get(key)));
      }
      return map;
    }
    if (json instanceof JSONArray) {
      JSONArray array = (JSONArray) json;
      byte[] bytes = new byte[array.length()];
      for (int i = 0; i < bytes.length; i++) {
        bytes[i] = (byte) array.getInt(i);
      }
      return bytes;
    }
    return json == JSONObject.NULL ? null : json;
  }

  static String show(Object value) {
    return value instanceof byte[] ? "[" + hex((byte[]) value) + "]" : String.valueOf(value);
  }

  public static String hex(byte[] bytes) {
    StringBuilder text = new StringBuilder();
    for (byte b : bytes) {
      text.append(String.format("%02X ", b));
    }
    return text.toString().trim();
  }
}
