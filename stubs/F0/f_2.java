// Stand-in for the library name F0.f_2: OkHttp's MediaType.get(String).
package F0;

import H2.q_2;
import okhttp3.MediaType;

public final class f_2 {
  public static q_2 t(String mediaType) {
    return new q_2(MediaType.get(mediaType));
  }
}
