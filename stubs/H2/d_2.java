// Stand-in for the library name H2.d_2: OkHttp's Call.
package H2;

import okhttp3.Call;

public final class d_2 {
  public final Call call;

  public d_2(Call call) {
    this.call = call;
  }
}
