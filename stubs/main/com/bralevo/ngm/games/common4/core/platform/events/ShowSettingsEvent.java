// Stand-in for the NGM table-game framework (part of the native table-game engine): the platform asks the game to show its settings.
package com.bralevo.ngm.games.common4.core.platform.events;

public class ShowSettingsEvent {
}
