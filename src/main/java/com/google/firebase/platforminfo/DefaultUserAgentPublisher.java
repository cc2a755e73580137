package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class DefaultUserAgentPublisher implements UserAgentPublisher
{
    private final GlobalLibraryVersionRegistrar gamesSDKRegistrar;
    private final String javaSDKVersionUserAgent;
    
    DefaultUserAgentPublisher(final Set<LibraryVersion> set, final GlobalLibraryVersionRegistrar registry) {
        // The set is joined once, here. The registry is read on every getUserAgent call, so later
        // entries appear.
        this.javaSDKVersionUserAgent = toUserAgent(set);
        this.gamesSDKRegistrar = registry;
    }
    
    /**
     * Joins entries as getLibraryName()/getVersion() separated by single spaces with no trailing space, e.g. two entries
     * give "x/1 y/2"; an empty set gives an empty string.
     */
    private static String toUserAgent(final Set<LibraryVersion> set) {
        final StringBuilder sb = new StringBuilder();
        final Iterator<LibraryVersion> iterator = set.iterator();
        // Entries follow the set's iteration order.
        while (iterator.hasNext()) {
            final LibraryVersion entry = iterator.next();
            sb.append(entry.getLibraryName());
            sb.append('/');
            sb.append(entry.getVersion());
            if (iterator.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }
    
    public static Component<UserAgentPublisher> component() {
        // The component depends on every LibraryVersion in the container.
        return Component.builder(UserAgentPublisher.class).add(Dependency.setOf(LibraryVersion.class)).factory(DefaultUserAgentPublisherFactory.getInstance()).build();
    }
    
    @Override
    public String getUserAgent() {
        // Registry entries are appended after a space only when there are any, so an empty
        // registry adds nothing.
        if (!this.gamesSDKRegistrar.getRegisteredVersions().isEmpty()) {
            // Example: set "x/1" and registry "z/3" give "x/1 z/3". An empty set with a non-empty
            // registry gives a leading space, as in " z/3".
            return this.javaSDKVersionUserAgent + " " + toUserAgent(this.gamesSDKRegistrar.getRegisteredVersions());
        }
        return this.javaSDKVersionUserAgent;
    }
}
