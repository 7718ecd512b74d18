package com.zalnero.android.events;

/**
 * Holds an exception so that it can be transported over an event-bus.
 */
public class ApplicationEvent {

    /**
     * Public field with no constructor, so senders assign it after creating the event.
     */
    public Exception e;

}
