/*
 * Declares the getters a request to create an unsubscribe token must provide: the casino, channel,
 * type and user name, each as a plain string.
 */
package com.bralevo.ums.common.types.registration.requests;

import com.bralevo.system.common.types.galaxy.IGalaxyRequest;

public interface ICreateUnsubscribeTokenRequest extends IGalaxyRequest {
	String getCasino();

	String getChannel();

	String getType();

	String getUserName();

}
