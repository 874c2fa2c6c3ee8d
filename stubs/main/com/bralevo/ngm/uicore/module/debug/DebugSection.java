// Stand-in for the NGM UI core (com.bralevo.ngm.uicore, part of the native table-game engine): a section of the debug panel, a row of named buttons.
package com.bralevo.ngm.uicore.module.debug;

import com.bralevo.ngm.uicore.events.common.ActionEvent;
import com.bralevo.utils.concurrent.Handler;

import java.util.LinkedHashMap;
import java.util.Map;

public class DebugSection {

	private final Map<String, Handler<ActionEvent>> buttons = new LinkedHashMap<>();

	public void addButton(String name, Handler<ActionEvent> handler) {
		buttons.put(name, handler);
	}
}
