/*
 * Gateway message that carries a CreateUnsubscribeTokenInfo as the payload of a successful
 * token-creation response under a fixed message ID.
 */
package com.bralevo.ums.gateway.registration.messages;

import com.bralevo.core.messages.api.DataResponseMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;
import com.bralevo.ums.common.types.registration.response.CreateUnsubscribeTokenInfo;

public class UMSGW_CreateUnsubscribeTokenResponse extends DataResponseMessage<CreateUnsubscribeTokenInfo> {
	private static final long serialVersionUID = 1L;
	public static final Integer ID = MessagesEnum.UMSGW_CreateUnsubscribeTokenResponse.getId();

	/**
	 * Passes the fixed ID and the info to the base response, which keeps the info as its data.
	 */
	public UMSGW_CreateUnsubscribeTokenResponse(CreateUnsubscribeTokenInfo info) {
		super(ID, info);
	}

	public UMSGW_CreateUnsubscribeTokenResponse() {
		super(ID);
	}
}
