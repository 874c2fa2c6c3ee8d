/*
 * Gateway message that wraps a CreateUnsubscribeTokenError as the payload of a data response under
 * a fixed message ID.
 */
package com.bralevo.ums.gateway.registration.messages;

import com.bralevo.core.messages.api.DataResponseMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;
import com.bralevo.ums.common.types.registration.response.CreateUnsubscribeTokenError;

public class UMSGW_CreateUnsubscribeTokenErrorResponse extends DataResponseMessage<CreateUnsubscribeTokenError> {
	private static final long serialVersionUID = 1L;
	public static final Integer ID = MessagesEnum.UMSGW_CreateUnsubscribeTokenErrorResponse.getId();

	/**
	 * Hands the fixed ID and the error to the base response, which holds the error as its payload.
	 */
	public UMSGW_CreateUnsubscribeTokenErrorResponse(CreateUnsubscribeTokenError error) {
		super(ID, error);
	}

	/**
	 * Sets only the ID and leaves the payload to whatever the base class provides.
	 */
	public UMSGW_CreateUnsubscribeTokenErrorResponse() {
		super(ID);
	}
}
