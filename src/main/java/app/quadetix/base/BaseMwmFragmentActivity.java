package app.quadetix.base;

import androidx.appcompat.app.AppCompatActivity;

/** The app's activities that host the map screens' fragments and dialogs. */
public abstract class BaseMwmFragmentActivity extends AppCompatActivity {
}
