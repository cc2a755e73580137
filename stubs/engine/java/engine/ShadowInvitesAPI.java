package engine;

import com.dorrovo.v3x.invite.InviteAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in: the native methods of com.dorrovo.v3x.invite.InviteAPI.
 */
@Implements(InviteAPI.class)
public class ShadowInvitesAPI
{
	@Implementation protected static void nativeAppInviteReceived(String matchId, String senderId) { NativeEngine.call("invite.nativeAppInviteReceived", matchId, senderId); }
	@Implementation protected static void nativeAppInviteSent(String matchId) { NativeEngine.call("invite.nativeAppInviteSent", matchId); }
}
