// Stand-in for the library name H2.y_2: OkHttp's Response; l is the status code, o the body.
package H2;

import okhttp3.Response;

public final class y_2 {
  public final int l;
  public final z_2 o;
  private final Response response;

  public y_2(Response response) {
    this.response = response;
    this.l = response.code();
    this.o = response.body() == null ? null : new z_2(response.body());
  }

  /** isSuccessful(): a 2xx code. */
  public boolean b() {
    return response.isSuccessful();
  }
}
