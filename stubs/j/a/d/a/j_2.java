package j.a.d.a;

import java.util.Map;

/** Stand-in for Flutter's method call (shortened name): the method name and its arguments. */
public final class j_2 {
  public final String a;
  private final Object arguments;

  public j_2(String method, Object arguments) {
    this.a = method;
    this.arguments = arguments;
  }

  /** The argument under key; null when there are no arguments. */
  public Object a(String key) {
    if (arguments == null) {
      return null;
    }
    // Reads only Map arguments; Flutter also reads JSONObject arguments.
    return ((Map<?, ?>) arguments).get(key);
  }

  public Object b() {
    return arguments;
  }
}
