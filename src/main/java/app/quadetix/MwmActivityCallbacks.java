/*
 * Adapts MwmActivity to six callback interfaces (window insets, search result clicks, activity
 * results, a lifecycle Observer, bottom sheet menu items and nav menu size changes) through one
 * class. Each callback forwards to the held activity. The kind chosen at construction only matters
 * for activity results and menu item clicks.
 */
package app.quadetix;

import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Observer;

import java.util.Map;

import app.quadetix.bookmarks.data.MapObject;
import app.quadetix.search.SearchAdapter;
import app.quadetix.util.bottomsheet.MenuBottomSheetItem;
import app.quadetix.widget.menu.NavMenu;

/**
 * One object serves several callback interfaces for MwmActivity. Only onActivityResult and onClick read kind; the
 * other callbacks ignore it.
 */
public final class MwmActivityCallbacks implements OnApplyWindowInsetsListener,
														   SearchAdapter.OnSearchResultClickListener,
														   ActivityResultCallback,
														   Observer,
														   MenuBottomSheetItem.OnClickListener,
														   NavMenu.OnMenuSizeChangedListener {
	public final int kind;
	public final MwmActivity activity;

	public MwmActivityCallbacks(MwmActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}

	@Override
	public void OnMenuSizeChange() {
		activity.updateBottomWidgetsOffset();
	}

	@Override
	public void onActivityResult(Object result) {
		switch (this.kind) {
			case 2:
				MwmActivity.onResultsMap(this.activity, (Map<String, Boolean>) result);
				break;
			case 3:
				MwmActivity.onActivityResultReceived(this.activity, (ActivityResult) result);
				break;
			default:
				boolean value = ((Boolean) result).booleanValue();
				MwmActivity.onBooleanResult(this.activity, value);
				return;
		}
	}

	@Override
	public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
		// Whatever insets the activity's handler returns are what the view system receives from
		// this listener.
		return MwmActivity.onApplyInsets(this.activity, view, insets);
	}

	@Override
	public void onChanged(Object value) {
		// Each emitted value is cast to MapObject, so the observed source must deliver MapObject
		// values.
		MwmActivity.onMapObjectChanged(this.activity, (MapObject) value);
	}

	@Override
	public void onClick() {
		// Kinds 6 to 10 select their menu options; any other kind, including the result kinds 2
		// and 3, falls through to app_version_empty.
		switch (this.kind) {
			case 6:
				this.activity.onProfileOptionSelected();
				return;
			case 7:
				this.activity.onSettingsOptionSelected();
				return;
			case 8:
				this.activity.onNotificationsOptionSelected();
				return;
			case 9:
				this.activity.onMembershipsOptionSelected();
				return;
			case 10:
				this.activity.onShareLocationOptionSelected();
				return;
			default:
				this.activity.app_version_empty();
				return;
		}
	}

	@Override
	public void onSearchResultClick(SearchAdapter.SearchResultDisplay display, int position) {
		MwmActivity.onSearchResultClicked(this.activity, display, position);
	}
}
