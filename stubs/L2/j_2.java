// Stand-in for the library name L2.j_2: OkHttp's RealCall; e() enqueues it.
package L2;

import java.io.IOException;

import H2.d_2;
import H2.e_2;
import H2.s_2;
import H2.v_2;
import H2.y_2;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class j_2 {
  private final Call call;

  public j_2(s_2 client, v_2 request) {
    call = client.client.newCall(request.request);
  }

  public void e(e_2 callback) {
    call.enqueue(new Callback() {
      @Override
      public void onFailure(Call c, IOException e) {
        callback.onFailure(new d_2(c), e);
      }

      @Override
      public void onResponse(Call c, Response response) throws IOException {
        try (response) {
          callback.onResponse(new d_2(c), new y_2(response));
        }
      }
    });
  }
}
