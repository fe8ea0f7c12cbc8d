// Stand-in for the library name H2.w_2: OkHttp's RequestBody.
package H2;

import okhttp3.RequestBody;

public final class w_2 {
  final RequestBody body;

  private w_2(RequestBody body) {
    this.body = body;
  }

  public static w_2 a(String content, q_2 contentType) {
    return new w_2(RequestBody.create(content, contentType.type));
  }
}
