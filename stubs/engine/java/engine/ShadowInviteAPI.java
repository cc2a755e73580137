package engine;

import com.dorrovo.v3x.InviteAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in: the native methods of com.dorrovo.v3x.InviteAPI.
 */
@Implements(InviteAPI.class)
public class ShadowInviteAPI
{
	@Implementation protected static void nativeAppInviteReceived(String uri, String deepLink) { NativeEngine.call("nativeAppInviteReceived", uri, deepLink); }
	@Implementation protected static void nativeAppInviteSent(String uri) { NativeEngine.call("nativeAppInviteSent", uri); }
}
