// Stand-in for the NGM UI core (com.bralevo.ngm.uicore, part of the native table-game engine): the game's event bus, handlers by event class.
package com.bralevo.ngm.uicore.project;

import com.bralevo.utils.concurrent.Handler;
import com.bralevo.utils.concurrent.HandlerRegistration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Events {

	private static final Map<Class<?>, List<Handler<?>>> handlers = new HashMap<>();

	private Events() {
	}

	public static <E> HandlerRegistration addHandler(Class<E> type, final Handler<E> handler) {
		final List<Handler<?>> list = handlers.computeIfAbsent(type, t -> new ArrayList<>());
		list.add(handler);
		return () -> list.remove(handler);
	}

	@SuppressWarnings("unchecked")
	public static void fire(Object event) {
		List<Handler<?>> list = handlers.get(event.getClass());
		if (list != null) {
			for (Handler<?> handler : new ArrayList<>(list)) {
				((Handler<Object>) handler).handle(event);
			}
		}
	}
}
