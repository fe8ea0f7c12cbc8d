/*
 * Stores notification texts as one JSON array string in private SharedPreferences and shows them
 * in a ListView. add() rebuilds the array with the new text first and writes it back. refresh()
 * reads the same key each time, so the list shows what was stored at its last refresh. A missing
 * or unparseable value counts as an empty list.
 */
package app.quadetix.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import app.quadetix.R;

/** The notifications that the app's ride updates brought, newest first. */
public class NotificationsFragment extends Fragment {
  private static final String PREFS = "notifications";
  private static final String KEY_ITEMS = "items";

  /** Keeps a notification; the list holds the newest first. */
  public static void add(Context context, String text) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    JSONArray items = read(prefs);
    // JSONArray cannot insert at the front, so a new array starts with the text and the old items
    // follow. Example: [b, a] plus c becomes [c, b, a].
    JSONArray updated = new JSONArray().put(text);
    for (int i = 0; i < items.length(); i++)
      updated.put(items.optString(i));
    // apply writes asynchronously, but later reads in this process already see the new value.
    prefs.edit().putString(KEY_ITEMS, updated.toString()).apply();
  }

  private static JSONArray read(SharedPreferences prefs) {
    try {
      return new JSONArray(prefs.getString(KEY_ITEMS, "[]"));
    } catch (JSONException e) {
      return new JSONArray();
    }
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_notifications, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    refresh();
  }

  /** Shows the stored notifications again. */
  public void refresh() {
    View view = getView();
    // Returns quietly before the view exists or after it is gone, so refresh() may be called at
    // any time.
    if (view == null)
      return;
    JSONArray items = read(requireContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE));
    List<String> texts = new ArrayList<>();
    for (int i = 0; i < items.length(); i++)
      texts.add(items.optString(i));
    ListView list = view.findViewById(R.id.notifications_list);
    list.setEmptyView(view.findViewById(R.id.notifications_empty));
    list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, texts));
  }
}
