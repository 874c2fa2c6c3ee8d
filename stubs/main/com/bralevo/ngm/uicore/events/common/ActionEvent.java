// Stand-in for the NGM UI core (com.bralevo.ngm.uicore, part of the native table-game engine): a button press.
package com.bralevo.ngm.uicore.events.common;

public class ActionEvent {
}
