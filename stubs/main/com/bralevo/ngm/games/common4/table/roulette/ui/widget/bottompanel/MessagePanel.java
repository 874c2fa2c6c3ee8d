// Stand-in for the NGM roulette framework (part of the native table-game engine): the bottom panel's message line.
package com.bralevo.ngm.games.common4.table.roulette.ui.widget.bottompanel;

public class MessagePanel {

	public enum Message {
		PLACE_YOUR_BETS, COMPLETING_LAST_SPIN, AUTOPLAY_STOPPED
	}
}
