package com.alronia.challenge.common;

import java.util.EventObject;
import java.util.Vector;

/**
 * Simple event source. For events without parameters.
 */
public class EventSourceSimple  {
	 /**
	  * Vector synchronizes each add and remove. Listeners are called in the order they were added,
	  * and the same listener can be added more than once.
	  */
	 private Vector<EventListenerSimple> listenerList = new Vector<EventListenerSimple>();
	 
	 /**
	  * Add a listener for this event.
	  * @param listener Listener to add. 
	  */
	 public void addListener(EventListenerSimple listener) {
	 		listenerList.add(listener);
	    } 
	 
	 
	 /**
	  * Remove a listener for this event.
	  * @param listener Listener to remove.
	  */
	 public void removeListener(EventListenerSimple listener) {
	 		listenerList.remove(listener);
	    }
	 
	 /**
	  * Raise (call) all listeners for this event.
	  * @param sender Sender of the event (used as EventObject.getSource).
	  */

	 public void raise(Object sender) {
	 		// One event object is shared by every listener called in this raise.
	 		EventObject e = new EventObject(sender);
	        for (EventListenerSimple listener : new Vector<EventListenerSimple>(listenerList)){
	        	listener.eventFired(e);
	        }
	    }
}
