package com.bralevo.ums.common.types.registration.requests;

/**
 * One tag set on a player.
 */
public class PlayerTagEntryData implements java.io.Serializable {
}
