/*
 * Carries a batch of search results and their timestamp to a later run, delivering them either to
 * the search engine or to the main activity. Both receivers are stored as a NativeSearchListener
 * and cast back to their concrete class in run.
 */
package app.quadetix;

import app.quadetix.search.NativeSearchListener;
import app.quadetix.search.SearchEngine;
import app.quadetix.search.SearchResult;

public final class SearchResultsRunnable implements Runnable {
  public final int kind;
  public final NativeSearchListener listener;
  public final SearchResult[] results;
  public final long timestamp;

  /**
   * The two constructors differ only in parameter types and order. Passing a SearchEngine selects
   * kind 1 and SearchEngine.deliverResults, while passing an MwmActivity selects kind 0 and
   * MwmActivity.onSearchResults.
   */
  public SearchResultsRunnable(SearchEngine engine, SearchResult[] results, long timestamp) {
    this.kind = 1;
    this.listener = engine;
    this.results = results;
    this.timestamp = timestamp;
  }

  public SearchResultsRunnable(MwmActivity activity, long timestamp, SearchResult[] results) {
    this.kind = 0;
    this.listener = activity;
    this.timestamp = timestamp;
    this.results = results;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      case 0:
        MwmActivity.onSearchResults((MwmActivity) this.listener, this.timestamp, this.results);
        return;
      default:
        SearchResult[] searchResults = this.results;
        SearchEngine.deliverResults((SearchEngine) this.listener, searchResults, this.timestamp);
        return;
    }
  }
}
