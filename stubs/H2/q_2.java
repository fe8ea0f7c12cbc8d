// Stand-in for the library name H2.q_2: OkHttp's MediaType.
package H2;

import okhttp3.MediaType;

public final class q_2 {
  final MediaType type;

  public q_2(MediaType type) {
    this.type = type;
  }
}
