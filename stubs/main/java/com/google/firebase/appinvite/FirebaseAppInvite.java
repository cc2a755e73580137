package com.google.firebase.appinvite;

import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

/**
 * Stand-in for FirebaseAppInvite: the invitation a dynamic link carries in its extensions.
 */
public class FirebaseAppInvite
{
	public static final String EXTRA_INVITATION_ID = "invitationId";

	private final String invitationId;

	private FirebaseAppInvite(String invitationId)
	{
		this.invitationId = invitationId;
	}

	/**
	 * The invitation of the link, or null when it carries none.
	 */
	public static FirebaseAppInvite getInvitation(PendingDynamicLinkData data)
	{
		String id = data.getExtensions().getString(EXTRA_INVITATION_ID);
		return id == null ? null : new FirebaseAppInvite(id);
	}

	public String getInvitationId()
	{
		return invitationId;
	}
}
