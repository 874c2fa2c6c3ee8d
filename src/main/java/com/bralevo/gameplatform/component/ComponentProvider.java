package com.bralevo.gameplatform.component;

import de.greenrobot.event.EventBus;

/**
 * What a running native game offers its overlay and the debug window: its event buses, its
 * config, its regulation and its managers.
 */
public interface ComponentProvider {
    /**
     * The game's bus. Debug events go on a separate bus, so a listener on one never sees events
     * from the other.
     */
    EventBus getEventBus();

    EventBus getDebugEventBus();

    GameConfig getGameConfig();

    Regulation getRegulation();

    CoreManager getCoreManager();

    NetworkManager getNetworkManager();
}
