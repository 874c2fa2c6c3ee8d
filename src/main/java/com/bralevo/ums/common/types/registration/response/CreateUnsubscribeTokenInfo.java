package com.bralevo.ums.common.types.registration.response;

import com.bralevo.core.common.types.api.IInfo;
import com.bralevo.system.common.types.api.AbstractCorrelationIdInfo;

/**
 * The payload of a created unsubscribe token.
 */
public class CreateUnsubscribeTokenInfo extends AbstractCorrelationIdInfo implements IInfo {
}
