package com.alronia.challenge.common;

import java.util.EventListener;

// The generic event listener.
public interface GenericEventListener<T> extends EventListener {
	/**
	 * Called once each time a source this listener is registered with raises an event.
	 */
	void eventFired( Event<T> e );
}
