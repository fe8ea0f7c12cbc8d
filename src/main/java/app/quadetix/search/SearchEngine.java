/*
 * search runs the native query on the calling thread and hands the results to onResultsUpdate.
 * That method posts a SearchResultsRunnable to the main thread carrying this engine, the results
 * and the timestamp, and deliverResults passes them on to the wrapped listener.
 */
package app.quadetix.search;

import android.os.Handler;
import android.os.Looper;

import app.quadetix.Framework;
import app.quadetix.SearchResultsRunnable;

/** Asks the map engine for places and hands the results to the screen on the UI thread. */
public class SearchEngine implements NativeSearchListener {
  private final Handler mMainHandler = new Handler(Looper.getMainLooper());
  private final NativeSearchListener mListener;

  public SearchEngine(NativeSearchListener listener) {
    mListener = listener;
  }

  public void search(String query, long timestamp) {
    // Delivery is always posted, never immediate, even when search is called on the main thread.
    onResultsUpdate(Framework.nativeRunSearch(query), timestamp);
  }

  @Override
  public void onResultsUpdate(SearchResult[] results, long timestamp) {
    mMainHandler.post(new SearchResultsRunnable(this, results, timestamp));
  }

  public static void deliverResults(SearchEngine engine, SearchResult[] results, long timestamp) {
    engine.mListener.onResultsUpdate(results, timestamp);
  }
}
