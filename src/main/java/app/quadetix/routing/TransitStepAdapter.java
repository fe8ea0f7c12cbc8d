/*
 * Supplies a RecyclerView with transit steps, inflating the transit_step layout for each row and
 * passing each step to that row's view. setItems fills the adapter's own list, which getItemCount
 * and onBindViewHolder read by position.
 */
package app.quadetix.routing;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.quadetix.R;

import java.util.ArrayList;
import java.util.List;

public class TransitStepAdapter extends RecyclerView.Adapter<TransitStepAdapter.TransitStepViewHolder> {
    private final List<TransitStepInfo> mItems = new ArrayList<>();

    @Override
    public int getItemCount() {
        return this.mItems.size();
    }

    /**
     * Replaces the whole list with a copy of the caller's elements, so later edits to the caller's
     * list only show after another setItems call; notifyDataSetChanged then rebinds every row.
     */
    public void setItems(List<TransitStepInfo> list) {
        this.mItems.clear();
        this.mItems.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(TransitStepViewHolder holder, int position) {
        holder.bind(this.mItems.get(position));
    }

    @Override
    public TransitStepViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false leaves attaching the row to the RecyclerView itself.
        return new TransitStepViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.transit_step, parent, false));
    }

    public static class TransitStepViewHolder extends RecyclerView.ViewHolder {
        private final TransitStepView mView;

        public TransitStepViewHolder(View view) {
            super(view);
            // Requires the root of transit_step to be a TransitStepView, otherwise the cast throws
            // ClassCastException.
            this.mView = (TransitStepView) view;
        }

        public void bind(TransitStepInfo transitStepInfo) {
            this.mView.setTransitStepInfo(transitStepInfo);
        }
    }
}
