package unnamed;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's main activity: an AppCompatActivity (fragments, back dispatcher).
 */
public class BaseActivity extends AppCompatActivity {
}
