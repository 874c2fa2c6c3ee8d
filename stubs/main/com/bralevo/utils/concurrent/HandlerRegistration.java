// Stand-in for the NGM framework's utility library (com.bralevo.utils, part of the native table-game engine): a handler's registration, removed with its owner.
package com.bralevo.utils.concurrent;

public interface HandlerRegistration {
	void removeHandler();
}
