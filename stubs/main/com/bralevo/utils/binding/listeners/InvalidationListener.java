// Stand-in for the NGM framework's utility library (com.bralevo.utils, part of the native table-game engine): a listener told when a bound property changes.
package com.bralevo.utils.binding.listeners;

public interface InvalidationListener<T> {
	void invalidated(T property);
}
