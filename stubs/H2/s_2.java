// Stand-in for the library name H2.s_2: OkHttp's OkHttpClient, built from an r_2 builder.
package H2;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public final class s_2 {
  public final OkHttpClient client;

  public s_2(r_2 builder) {
    OkHttpClient.Builder real = new OkHttpClient.Builder()
        .connectTimeout(builder.r, TimeUnit.MILLISECONDS)
        .readTimeout(builder.s, TimeUnit.MILLISECONDS)
        .writeTimeout(builder.t, TimeUnit.MILLISECONDS);
    for (Interceptor interceptor : builder.c)
      real.addInterceptor(interceptor);
    client = real.build();
  }
}
