// Stand-in for the NGM framework's utility library (com.bralevo.utils, part of the native table-game engine): the result of an asynchronous call.
package com.bralevo.utils.concurrent;

public interface Callback<T> {
	void onSuccess(T result);

	void onFailure(Throwable e);
}
