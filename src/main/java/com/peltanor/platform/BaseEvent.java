/*
 * Base event holding a fixed name and a payload; equality and hashing use only the name, so events
 * with the same name but different data are equal and hash alike.
 */
package com.peltanor.platform;

public abstract class BaseEvent<V> implements Event<V> {
	
	private final String name;
	private V data;

	public BaseEvent(String name, V data) {
		this.name = name;
		this.data = data;
	}

	@Override
	public String name() {
		return name;
	}
	
	@Override
	public V data() {
		return data;
	}
	
	@Override
	public boolean equals(Object obj) {
		// A non-Event argument is compared with the name itself, so an event named ignition equals
		// the string ignition.
		if(obj instanceof Event)
			return this.name().equals(((Event<?>)obj).name());
		
		return this.name().equals(obj);
	}
	
	@Override
	public int hashCode() {
		return this.name().hashCode();
	}
	
	@Override
	public String toString() {
		return this.name().toString() + " : " + (this.data() == null ? "<>" : this.data().toString());
	}
}
