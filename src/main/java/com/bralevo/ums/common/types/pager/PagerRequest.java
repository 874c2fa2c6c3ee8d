package com.bralevo.ums.common.types.pager;

/**
 * Which page of a long list to send.
 */
public class PagerRequest implements java.io.Serializable {
}
