/*
 * Declares the two getters an unsubscribe request must provide: the casino and a previously issued
 * token string.
 */
package com.bralevo.ums.common.types.registration.requests;

import com.bralevo.system.common.types.galaxy.IGalaxyRequest;

public interface IUnsubscribeRequest extends IGalaxyRequest {
	String getCasino();

	String getToken();

}
