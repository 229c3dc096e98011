package j.a.d.a;

/** Stand-in for Flutter's permission-result listener (shortened name). */
public interface p {

  boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
