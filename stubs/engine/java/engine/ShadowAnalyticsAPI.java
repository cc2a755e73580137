package engine;

import com.dorrovo.v3x.AnalyticsAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in: the native method of AnalyticsAPI.
 */
@Implements(AnalyticsAPI.class)
public class ShadowAnalyticsAPI
{
	@Implementation protected static void nativeSetPushImpact(int impact) { NativeEngine.call("nativeSetPushImpact", impact); }
}
