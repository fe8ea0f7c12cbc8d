/*
 * Callback for search results. The timestamp given to the search comes back unchanged with its
 * results.
 */
package app.quadetix.search;

/** Receives the places that the map engine's search found for a query made at timestamp. */
public interface NativeSearchListener {
  void onResultsUpdate(SearchResult[] results, long timestamp);
}
