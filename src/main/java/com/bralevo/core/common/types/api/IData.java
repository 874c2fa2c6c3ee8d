package com.bralevo.core.common.types.api;

/**
 * Marks a data payload.
 */
public interface IData {
}
