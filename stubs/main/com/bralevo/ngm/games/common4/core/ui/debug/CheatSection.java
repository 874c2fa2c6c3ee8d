// Stand-in for the NGM table-game framework (part of the native table-game engine): the debug panel's cheat section; its
// two buttons hand the entered cheats to the first handler (apply) or the second (set).
package com.bralevo.ngm.games.common4.core.ui.debug;

import com.bralevo.ngm.uicore.module.debug.DebugSection;
import com.bralevo.utils.concurrent.Handler;

import java.util.List;

public class CheatSection extends DebugSection {

	private final Handler<List<String>> onApply;
	private final Handler<List<String>> onSet;

	public CheatSection(Handler<List<String>> onApply, Handler<List<String>> onSet) {
		this.onApply = onApply;
		this.onSet = onSet;
	}

	public void apply(List<String> cheats) {
		onApply.handle(cheats);
	}

	public void set(List<String> cheats) {
		onSet.handle(cheats);
	}
}
