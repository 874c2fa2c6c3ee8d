// Stand-in for the NGM framework's utility library (com.bralevo.utils, part of the native table-game engine): a bindable string value.
package com.bralevo.utils.binding.properties;

import com.bralevo.utils.binding.listeners.InvalidationListener;

public class StringProperty {

	private final String value;

	public StringProperty(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Nothing changes the value in this stand-in, so no listener is ever told.
	 */
	public void addListener(InvalidationListener<StringProperty> listener) {
	}
}
