/*
 * Gateway message that carries an UnsubscribeInfo, with its list of action wrappers, as the
 * payload of a successful unsubscribe response.
 */
package com.bralevo.ums.gateway.registration.messages;

import com.bralevo.core.messages.api.DataResponseMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;
import com.bralevo.ums.common.types.registration.response.UnsubscribeInfo;

public class UMSGW_UnsubscribeResponse extends DataResponseMessage<UnsubscribeInfo> {
	private static final long serialVersionUID = 1L;
	public static final Integer ID = MessagesEnum.UMSGW_UnsubscribeResponse.getId();

	/**
	 * Passes the fixed ID and the info to the base response; the no-argument form sets only the
	 * ID.
	 */
	public UMSGW_UnsubscribeResponse(UnsubscribeInfo info) {
		super(ID, info);
	}

	public UMSGW_UnsubscribeResponse() {
		super(ID);
	}
}
