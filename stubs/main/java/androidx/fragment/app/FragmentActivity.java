package androidx.fragment.app;

import android.app.Activity;

/**
 * Stand-in for AndroidX's FragmentActivity: the platform Activity (no fragments are used).
 */
public class FragmentActivity extends Activity
{
}
