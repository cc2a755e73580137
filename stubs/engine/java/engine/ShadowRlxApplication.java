package engine;

import com.dorrovo.qrevenge.rlxApplication;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

/**
 * Engine stand-in: the native method of rlxApplication.
 */
@Implements(rlxApplication.class)
public class ShadowRlxApplication extends ShadowApplication
{
	@Implementation protected static void setSKU(int sku) { NativeEngine.call("setSKU", sku); }
}
