package com.bralevo.middle.model.menu;

import com.google.gson.annotations.SerializedName;
import com.bralevo.middle.model.config.lobby.style.Style;

/**
 * One menu item's style; its id is the key it is listed under.
 */
public class MenuItemWrapperStyle extends Style {
    private String id;
    /** The item's text, an I18N key. */
    private String name;
    /**
     * Read from the "actionData" key. It is null when the item has no action data.
     */
    @SerializedName("actionData")
    private MenuItemWrapperActionData menuItemWrapperActionData;

    public String getId() {
        return id;
    }

    /**
     * Set from the key the item is listed under. id stays null until then.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public MenuItemWrapperActionData getMenuItemWrapperActionData() {
        return menuItemWrapperActionData;
    }
}
