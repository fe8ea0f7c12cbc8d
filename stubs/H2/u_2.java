// Stand-in for the library name H2.u_2: OkHttp's Request.Builder.
package H2;

import okhttp3.Request;

public final class u_2 {
  private final Request.Builder builder = new Request.Builder();

  public u_2 e(String url) {
    builder.url(url);
    return this;
  }

  public u_2 d(String method, w_2 body) {
    builder.method(method, body.body);
    return this;
  }

  /** Adds the bearer token header. */
  public u_2 a(String token) {
    builder.header("Authorization", "Bearer " + token);
    return this;
  }

  public v_2 b() {
    return new v_2(builder.build());
  }
}
