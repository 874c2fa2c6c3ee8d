package com.bralevo.ums.common.types.pojo;

/**
 * An amount of money.
 */
public class Money implements java.io.Serializable {
}
