package com.bralevo.middle.model.menu;

import com.bralevo.middle.model.config.lobby.style.Style;

import java.util.Map;

/**
 * The in-game menu: its common style and its items, which the config keeps under "style:content".
 */
public class GameMenuStyle {
    private final Style style;
    /**
     * Null until setContentList is called, because the constructor sets only the style.
     */
    private Map<String, GameMenuItemStyle> contentList;

    public GameMenuStyle(Style style) {
        this.style = style;
    }

    public Style getStyle() {
        return style;
    }

    public Map<String, GameMenuItemStyle> getContentList() {
        return contentList;
    }

    public void setContentList(Map<String, GameMenuItemStyle> contentList) {
        this.contentList = contentList;
    }
}
