// Stand-in for the library name U2.a_2: OkHttp's HttpLoggingInterceptor. a is the level as its
// ordinal plus one (1 = NONE).
package U2;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public final class a_2 implements Interceptor {
  public int a;
  private final HttpLoggingInterceptor logging = new HttpLoggingInterceptor();

  @Override
  public Response intercept(Chain chain) throws IOException {
    logging.setLevel(HttpLoggingInterceptor.Level.values()[Math.max(a - 1, 0)]);
    return logging.intercept(chain);
  }
}
