package com.google.firebase.a;

import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

/**
 * Stand-in for FirebaseAppInvite: the invitation a dynamic link carries in its extensions.
 */
public class a_2
{
	public static final String EXTRA_INVITATION_ID = "invitationId";

	private final String invitationId;

	private a_2(String invitationId)
	{
		this.invitationId = invitationId;
	}

	/**
	 * The invitation of the link, or null when it carries none.
	 */
	public static a_2 a(PendingDynamicLinkData data)
	{
		String id = data.getExtensions().getString(EXTRA_INVITATION_ID);
		return id == null ? null : new a_2(id);
	}

	public String a()
	{
		return invitationId;
	}
}
