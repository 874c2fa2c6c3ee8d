// Stand-in for the NGM table-game framework (part of the native table-game engine): tells the balance displays to refresh.
package com.bralevo.ngm.games.common4.core.events;

public class UpdateBalanceEvent {
}
