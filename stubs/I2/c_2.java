// Stand-in for the library name I2.c_2: OkHttp's checkDuration("timeout", 10, unit), in ms.
package I2;

import java.util.concurrent.TimeUnit;

public final class c_2 {
  public static int b(TimeUnit unit) {
    return okhttp3.internal.Util.checkDuration("timeout", 10L, unit);
  }
}
