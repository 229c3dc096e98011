package example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app under Robolectric, its Android host: runs {@link AppRun} (or, with
 * -Dexample=sdk, {@link SdkRun}) and exits non-zero when it fails.
 */
public class Start {

  public static void main(String[] args) {
    // Any other value of -Dexample, or none, runs AppRun.
    Class<?> run = "sdk".equals(System.getProperty("example")) ? SdkRun.class : AppRun.class;
    Result result = JUnitCore.runClasses(run);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    // Exit code 1 lets a calling script see the failure; traces go to stderr first.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
