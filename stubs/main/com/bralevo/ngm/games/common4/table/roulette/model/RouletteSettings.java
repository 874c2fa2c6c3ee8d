// Stand-in for the NGM roulette framework (part of the native table-game engine): the roulette's player settings.
package com.bralevo.ngm.games.common4.table.roulette.model;

import com.bralevo.ngm.games.common4.table.model.TableSettings;

public class RouletteSettings extends TableSettings {

	public RouletteSettings(String tableColor) {
		super(tableColor);
	}
}
