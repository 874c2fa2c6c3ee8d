// Stand-in for the NGM framework's utility library (com.bralevo.utils, part of the native table-game engine): the logger factory.
package com.bralevo.utils.log;

public final class Logger {

	private Logger() {
	}

	public static Log getLogger(Class<?> type) {
		return new Log(type.getSimpleName());
	}
}
