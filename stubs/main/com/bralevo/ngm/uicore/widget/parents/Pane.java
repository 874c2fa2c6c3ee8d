// Stand-in for the NGM UI core (com.bralevo.ngm.uicore, part of the native table-game engine): a container widget.
package com.bralevo.ngm.uicore.widget.parents;

public class Pane {
}
