// Stand-in for the NGM table-game framework (part of the native table-game engine): the table games' context.
package com.bralevo.ngm.games.common4.table.project;

import com.bralevo.ngm.games.common4.core.context.GameContext;
import com.bralevo.ngm.games.common4.table.model.TableSettings;

public class TableGame extends GameContext {

	public static TableSettings settings() {
		return (TableSettings) GameContext.settings();
	}
}
