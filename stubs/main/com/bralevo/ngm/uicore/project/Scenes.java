// Stand-in for the NGM UI core (com.bralevo.ngm.uicore, part of the native table-game engine): the registry of the game's scenes, one initialised instance a class.
package com.bralevo.ngm.uicore.project;

import com.bralevo.ngm.uicore.stage.Scene;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Scenes {

	private static final Map<Class<?>, Scene<?>> instances = new LinkedHashMap<>();

	private Scenes() {
	}

	public static <T extends Scene<?>> T getInstance(Class<T> type) {
		Scene<?> scene = instances.get(type);
		if (scene == null) {
			try {
				scene = type.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			instances.put(type, scene);
			scene.init();
		}
		return type.cast(scene);
	}

	/**
	 * Destroys every scene made so far; the next getInstance makes a new one.
	 */
	public static void destroyAll() {
		for (Scene<?> scene : new ArrayList<>(instances.values())) {
			scene.destroy();
		}
		instances.clear();
	}
}
