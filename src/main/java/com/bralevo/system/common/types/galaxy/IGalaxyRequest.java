package com.bralevo.system.common.types.galaxy;

/**
 * Marks a request to the gateway.
 */
public interface IGalaxyRequest {
}
