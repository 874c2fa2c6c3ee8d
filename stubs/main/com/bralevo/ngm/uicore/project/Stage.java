// Stand-in for the NGM UI core (com.bralevo.ngm.uicore, part of the native table-game engine): the stage that shows one scene at a time, with overlays above it.
package com.bralevo.ngm.uicore.project;

import com.bralevo.ngm.uicore.stage.Scene;

import java.util.ArrayList;
import java.util.List;

public final class Stage {

	private static Scene<?> scene;
	private static final List<Scene<?>> overlays = new ArrayList<>();

	private Stage() {
	}

	/**
	 * Hides the shown scene and shows the given one (none when null).
	 */
	public static void show(Scene<?> next) {
		if (scene != null) {
			scene.onHide();
		}
		scene = next;
		if (next != null) {
			next.onShow();
		}
	}

	public static void addOverlay(Scene<?> overlay) {
		overlays.add(overlay);
		overlay.onShow();
	}

	public static void removeOverlay(Scene<?> overlay) {
		if (overlays.remove(overlay)) {
			overlay.onHide();
		}
	}
}
