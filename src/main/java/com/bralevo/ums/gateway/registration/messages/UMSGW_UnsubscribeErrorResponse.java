/*
 * Gateway message that wraps an UnsubscribeError as the payload of a data response for a failed
 * unsubscribe, under a fixed message ID.
 */
package com.bralevo.ums.gateway.registration.messages;

import com.bralevo.core.messages.api.DataResponseMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;
import com.bralevo.ums.common.types.registration.response.UnsubscribeError;

public class UMSGW_UnsubscribeErrorResponse extends DataResponseMessage<UnsubscribeError> {
	private static final long serialVersionUID = 1L;
	public static final Integer ID = MessagesEnum.UMSGW_UnsubscribeErrorResponse.getId();

	public UMSGW_UnsubscribeErrorResponse(UnsubscribeError error) {
		super(ID, error);
	}

	public UMSGW_UnsubscribeErrorResponse() {
		super(ID);
	}
}
