// Stand-in for the library name H2.r_2: OkHttp's OkHttpClient.Builder. r, s and t are the connect,
// read and write timeouts in milliseconds, c the application interceptors.
package H2;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;

public final class r_2 {
  public final List<Interceptor> c = new ArrayList<>();
  public int r;
  public int s;
  public int t;
}
