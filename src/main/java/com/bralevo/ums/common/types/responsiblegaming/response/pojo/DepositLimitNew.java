package com.bralevo.ums.common.types.responsiblegaming.response.pojo;

/**
 * One deposit limit of a player.
 */
public class DepositLimitNew implements java.io.Serializable {
}
