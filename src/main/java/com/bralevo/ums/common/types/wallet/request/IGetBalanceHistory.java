/*
 * Declares the filters a balance-history request exposes: paging, a date range, transaction
 * groups, product, ordering and client details.
 */
package com.bralevo.ums.common.types.wallet.request;

import com.bralevo.system.common.types.galaxy.IGalaxyRequest;
import com.bralevo.ums.common.types.pager.PagerRequest;

import java.util.List;

public interface IGetBalanceHistory extends IGalaxyRequest {

	/**
	 * Both flags are boxed Booleans, so an implementation may return null, and callers must check
	 * before unboxing.
	 */
	Boolean getIgnoreStartingEndingBalances();

	Boolean getIgnorePlayerViewConf();

	PagerRequest getPagerRequest();

	/**
	 * Start and end dates arrive as strings, so parsing and range checks fall to whatever consumes
	 * the request.
	 */
	String getStartDate();
	
	String getEndDate();

	List<String> getTransactionGroups();
	
	String getProduct();

	String getOrderByDate();

	String getClientPlatform();
	
	String getClientType();

}
