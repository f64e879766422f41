/*
 * Keeps a list of typed listeners and hands each one the same Event holding the sender and data.
 * raise walks a copy, so listeners may remove themselves while being called.
 */
package com.alronia.challenge.common;

import java.util.Vector;

public class GenericEventSource<T>  {
	 private Vector<GenericEventListener<T>> listenerList = new Vector<GenericEventListener<T>>();
	 
	 public void addListener(GenericEventListener<T> listener) {
	 		listenerList.add(listener);
	    } 
	 
	 
	 public void removeListener(GenericEventListener<T> listener) {
	 		listenerList.remove(listener);
	    }


	 public void raise(Object sender, T data) {
	 		Event<T> e = new Event<T>(sender, data);
	        for (GenericEventListener<T> listener : new Vector<GenericEventListener<T>>(listenerList)){
	        	listener.eventFired(e);
	        }
	    }
}
