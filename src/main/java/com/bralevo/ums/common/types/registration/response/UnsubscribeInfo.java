/*
 * Response payload for an unsubscribe request, holding a list of action wrappers plus the
 * correlation data kept by its base class.
 */
package com.bralevo.ums.common.types.registration.response;

import com.bralevo.core.common.types.api.IInfo;
import com.bralevo.system.common.types.api.AbstractCorrelationIdInfo;
import com.bralevo.ums.common.types.authentication.notification.pojo.ActionDataWrapper;

import java.util.List;

public class UnsubscribeInfo extends AbstractCorrelationIdInfo implements IInfo {

	/**
	 * The setter keeps the caller's list reference rather than a copy, so the list can still
	 * change after it has been set.
	 */
	private List<ActionDataWrapper> actions;

	public List<ActionDataWrapper> getActions() {
		return actions;
	}

	public void setActions(List<ActionDataWrapper> actions) {
		this.actions = actions;
	}

	@Override
	public String toString() {
		return "ForgotPasswordInfo [actions=" + actions + ", ["
				+ super.toString() + "]" + "]";
	}
}
