/*
 * Gateway request that presents an unsubscribe token for a casino. The no-argument constructor
 * sets the fixed message ID, and the casino and token are then filled through setters.
 */
package com.bralevo.ums.gateway.registration.messages;

import com.bralevo.core.common.types.api.SecurityUtils;
import com.bralevo.system.common.types.messages.MessagesEnum;
import com.bralevo.system.gateway.security.authentication.messages.galaxy.AbstractCorrelationIdGalaxyRequest;
import com.bralevo.ums.common.types.registration.requests.IUnsubscribeRequest;

public class UMSGW_UnsubscribeRequest extends AbstractCorrelationIdGalaxyRequest implements IUnsubscribeRequest {
	private static final long serialVersionUID = 1L;
	/**
	 * Read once from MessagesEnum when the class loads, and shared by every instance through the
	 * constructor.
	 */
	public static final Integer ID = MessagesEnum.UMSGW_UnsubscribeRequest.getId();
	private String casino;
	private String token;

	/**
	 * Both fields start as null until setCasino and setToken are called.
	 */
	public UMSGW_UnsubscribeRequest() {
		super(ID);
	}

	@Override
	public String getCasino() {
		return casino;
	}

	public void setCasino(String casino) {
		this.casino = casino;
	}

	@Override
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	@Override
	public String toString() {
		// The token goes through SecurityUtils.getMaskedPartiallyValue before it is printed, while
		// the casino and the base class's text are printed unchanged.
		return "UMSGW_CreateUnsubscribeTokenRequest [casino=" + casino + ", token=" + SecurityUtils.getMaskedPartiallyValue(token) + ", [" + super.toString() + "]" + "]";
	}
}
