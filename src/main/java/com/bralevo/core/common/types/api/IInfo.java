package com.bralevo.core.common.types.api;

/**
 * Marks a reply payload.
 */
public interface IInfo {
}
