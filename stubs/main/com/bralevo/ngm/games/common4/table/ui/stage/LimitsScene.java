// Stand-in for the NGM table-game framework (part of the native table-game engine): the overlay where the player picks
// the table limits; this stand-in draws nothing.
package com.bralevo.ngm.games.common4.table.ui.stage;

import com.bralevo.ngm.uicore.stage.Scene;

public class LimitsScene extends Scene<Object> {
}
