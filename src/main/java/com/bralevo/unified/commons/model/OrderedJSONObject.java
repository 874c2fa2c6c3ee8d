package com.bralevo.unified.commons.model;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * A JSON object read into a map, with the key order its "order:sort" key gave (null without one).
 */
public class OrderedJSONObject<T> extends LinkedHashMap<String, T> {
    /**
     * Transient, so Java serialization of the map leaves the order out; after reading it back it
     * is null.
     */
    private transient List<String> order;

    public List<String> getOrder() {
        return order;
    }

    public void setOrder(List<String> order) {
        this.order = order;
    }
}
