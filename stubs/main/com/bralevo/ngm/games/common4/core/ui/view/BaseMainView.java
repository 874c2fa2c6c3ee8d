// Stand-in for the NGM table-game framework (part of the native table-game engine): the view of a game's main scene.
package com.bralevo.ngm.games.common4.core.ui.view;

public interface BaseMainView {
}
