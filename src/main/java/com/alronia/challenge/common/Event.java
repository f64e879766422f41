/*
 * Carries a typed value along with the event source, for listeners.
 */
package com.alronia.challenge.common;

import java.util.EventObject;

public class Event<T> extends EventObject {

    private T val;
    public T getValue() { return val; }

    public Event(Object source, T val) {
        super(source);
        this.val = val;
    }
}
