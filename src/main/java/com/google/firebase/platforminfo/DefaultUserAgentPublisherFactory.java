package com.google.firebase.platforminfo;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * Stateless factory kept as a single instance; it builds DefaultUserAgentPublisher from the
 * container's LibraryVersion set and GlobalLibraryVersionRegistrar.getInstance().
 */
final class DefaultUserAgentPublisherFactory implements ComponentFactory
{
    private static final DefaultUserAgentPublisherFactory instance;
    
    static {
        // Created eagerly when the class loads.
        instance = new DefaultUserAgentPublisherFactory();
    }
    
    /**
     * Private, so getInstance is the only source.
     */
    private DefaultUserAgentPublisherFactory() {
    }
    
    public static ComponentFactory getInstance() {
        return DefaultUserAgentPublisherFactory.instance;
    }
    
    @Override
    public Object create(final ComponentContainer container) {
        // Each create call builds a new publisher, so the set is read at that time.
        return new DefaultUserAgentPublisher(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance());
    }
}
