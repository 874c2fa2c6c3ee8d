// Stand-in for the NGM framework's utility library (com.bralevo.utils, part of the native table-game engine): an event handler.
package com.bralevo.utils.concurrent;

public interface Handler<T> {
	void handle(T event);
}
