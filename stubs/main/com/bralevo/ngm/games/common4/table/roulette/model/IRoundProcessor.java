// Stand-in for the NGM roulette framework (part of the native table-game engine): the roulette's round processor.
package com.bralevo.ngm.games.common4.table.roulette.model;

import com.bralevo.ngm.games.common4.table.roulette.ui.common.model.IDealResult;

public interface IRoundProcessor extends com.bralevo.ngm.games.common4.table.roulette.ui.common.model.IRoundProcessor<IDealResult> {
}
