// Stand-in for the NGM UI core (com.bralevo.ngm.uicore, part of the native table-game engine): the debug panel, a list of sections; this stand-in draws no panel.
package com.bralevo.ngm.uicore.module.debug;

import java.util.ArrayList;
import java.util.List;

public final class Debug {

	private static final List<DebugSection> sections = new ArrayList<>();
	private static final DebugSection generalButtons = new DebugSection();

	private Debug() {
	}

	public static void addSection(int index, DebugSection section) {
		sections.add(index, section);
	}

	public static DebugSection getGeneralButtonsSection() {
		return generalButtons;
	}

	/**
	 * No panel is drawn here, so there is nothing to hide.
	 */
	public static void hide() {
	}
}
