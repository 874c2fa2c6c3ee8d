/*
 * Error payload for a failed unsubscribe request; it adds nothing to its base error type.
 */
package com.bralevo.ums.common.types.registration.response;

import com.bralevo.ums.common.types.authentication.response.OGPBaseUmsgwError;

public class UnsubscribeError extends OGPBaseUmsgwError {

}
