// Stand-in for the NGM framework's utility library (com.bralevo.utils, part of the native table-game engine): a class's logger, writing to Android's log.
package com.bralevo.utils.log;

public class Log {

	private final String tag;

	Log(String tag) {
		this.tag = tag;
	}

	public void debug(String message) {
		android.util.Log.d(tag, message);
	}

	public void error(String message, Throwable e) {
		android.util.Log.e(tag, message, e);
	}
}
