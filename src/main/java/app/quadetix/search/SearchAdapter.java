/*
 * Holds the current results for a RecyclerView and replaces them all on each setResults. Rows use
 * the platform two-line layout, with the name on the first line and the address on the second. A
 * tap reports the wrapped result and its current adapter position to the listener given at
 * construction.
 */
package app.quadetix.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** The list of search results: each place's name and address. */
public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {
  /** A result as the list shows it. */
  public static class SearchResultDisplay {
    public final SearchResult result;

    SearchResultDisplay(SearchResult result) {
      this.result = result;
    }
  }

  public interface OnSearchResultClickListener {
    void onSearchResultClick(SearchResultDisplay display, int position);
  }

  static class ViewHolder extends RecyclerView.ViewHolder {
    ViewHolder(View view) {
      super(view);
    }
  }

  private final List<SearchResultDisplay> mItems = new ArrayList<>();
  private final OnSearchResultClickListener mListener;

  public SearchAdapter(OnSearchResultClickListener listener) {
    mListener = listener;
  }

  public void setResults(SearchResult[] results) {
    // The list is replaced, not merged, so an empty array clears it, and notifyDataSetChanged
    // redraws every row.
    mItems.clear();
    for (SearchResult result : results)
      mItems.add(new SearchResultDisplay(result));
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return mItems.size();
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // Inflated without attaching, because RecyclerView adds the row view itself.
    return new ViewHolder(LayoutInflater.from(parent.getContext())
                                        .inflate(android.R.layout.simple_list_item_2, parent, false));
  }

  @Override
  public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
    SearchResultDisplay display = mItems.get(position);
    ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(display.result.name);
    ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(display.result.address);
    // The position is read at tap time, so it reflects moves since binding. It is NO_POSITION if
    // the row has been removed.
    holder.itemView.setOnClickListener(v -> mListener.onSearchResultClick(display, holder.getAdapterPosition()));
  }
}
