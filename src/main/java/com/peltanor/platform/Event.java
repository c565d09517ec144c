/*
 * Contract for an event: a name plus a payload of type Data.
 */
package com.peltanor.platform;

public interface Event<Data> {
	
	public String name();
	
	public Data data();
}
