package f;

import android.app.Activity;

/**
 * Base activity of the web app core's activities.
 */
public class b_2 extends Activity {
}
