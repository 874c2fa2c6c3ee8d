package com.bralevo.middle.model.menu;

import com.bralevo.middle.model.config.lobby.style.Style;

/**
 * One menu item's style; its id is the key it is listed under.
 */
public class MenuItemWrapperStyle extends Style {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
