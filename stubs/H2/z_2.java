// Stand-in for the library name H2.z_2: OkHttp's ResponseBody.
package H2;

import java.io.IOException;

import okhttp3.ResponseBody;

public final class z_2 {
  private final ResponseBody body;

  z_2(ResponseBody body) {
    this.body = body;
  }

  /** string(): the whole body as text. */
  public String h() throws IOException {
    return body.string();
  }
}
