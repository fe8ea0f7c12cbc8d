package H2;

import okhttp3.MediaType;

/** Stand-in for the library name H2.q_2: OkHttp's MediaType. */
public final class q_2 {
  final MediaType type;

  public q_2(MediaType type) {
    this.type = type;
  }
}
