// Stand-in for the library name H2.v_2: OkHttp's Request.
package H2;

import okhttp3.Request;

public final class v_2 {
  public final Request request;

  v_2(Request request) {
    this.request = request;
  }
}
