package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: an AppCompat activity with the app theme.
 */
public class BaseActivity extends AppCompatActivity {
}
