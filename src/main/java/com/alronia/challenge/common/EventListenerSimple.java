package com.alronia.challenge.common;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Simple event listener. 
  */
public interface EventListenerSimple extends EventListener {
	/**
	 * When implemented, will be called when the event is raised.
	 */
	void eventFired( EventObject e );
}
