// Stand-in for the library name H2.e_2: OkHttp's Callback.
package H2;

import java.io.IOException;

public interface e_2 {
  void onFailure(d_2 call, IOException e);

  void onResponse(d_2 call, y_2 response) throws IOException;
}
