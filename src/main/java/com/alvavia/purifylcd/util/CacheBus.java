package com.alvavia.purifylcd.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the last posted event of each class, for reading back by class. Unlike a sticky EventBus
 * it has no subscribers: postSticky only stores. Lookup is by the event's exact class.
 */
public class CacheBus {

    private final Map<Class<?>, Object> mStickyEvents = new ConcurrentHashMap<>();

    public CacheBus() {
    }

    /**
     * Replaces the stored event of the same class.
     */
    public void postSticky(Object event) {
        mStickyEvents.put(event.getClass(), event);
    }

    /**
     * The last event posted of exactly this class, or null if none was posted.
     */
    public <T> T getStickyEvent(Class<T> eventType) {
        return eventType.cast(mStickyEvents.get(eventType));
    }
}
