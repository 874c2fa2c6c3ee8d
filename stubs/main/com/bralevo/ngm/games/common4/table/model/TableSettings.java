// Stand-in for the NGM table-game framework (part of the native table-game engine): a table game's player settings.
package com.bralevo.ngm.games.common4.table.model;

import com.bralevo.utils.binding.properties.StringProperty;

public class TableSettings {

	private final StringProperty tableColor;

	public TableSettings(String tableColor) {
		this.tableColor = new StringProperty(tableColor);
	}

	public StringProperty getTableColorProperty() {
		return tableColor;
	}

	public String getTableColor() {
		return tableColor.getValue();
	}
}
