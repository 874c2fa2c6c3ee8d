/*
 * Response payload for deposit limits that splits entries into current and waiting lists. It also
 * carries a list of allowed limits and the correlation data held by its base class.
 */
package com.bralevo.ums.common.types.responsiblegaming.response;

import com.bralevo.core.common.types.api.IInfo;
import com.bralevo.system.common.types.api.AbstractCorrelationIdInfo;
import com.bralevo.ums.common.types.responsiblegaming.response.pojo.DepositLimitNew;

import java.util.List;

public class GetPlayerDepositLimitGalaxyNewInfo extends AbstractCorrelationIdInfo implements IInfo {
	private static final long serialVersionUID = 1L;
	/**
	 * Each of the three list setters stores the given reference as is, and a field left unset
	 * stays null and prints as "null".
	 */
	private List<DepositLimitNew> currentLimits;
	/**
	 * This list holds the same entry type as currentLimits, so the two are told apart only by
	 * which field an entry sits in.
	 */
	private List<DepositLimitNew> waitingLimits;
	/**
	 * Allowed limits are plain strings, unlike the DepositLimitNew entries in the other two lists.
	 */
	private List<String> allowedLimits;


	public List<DepositLimitNew> getCurrentLimits() {
		return currentLimits;
	}

	public void setCurrentLimits(List<DepositLimitNew> currentLimits) {
		this.currentLimits = currentLimits;
	}

	public List<DepositLimitNew> getWaitingLimits() {
		return waitingLimits;
	}

	public void setWaitingLimits(List<DepositLimitNew> waitingLimits) {
		this.waitingLimits = waitingLimits;
	}

	public List<String> getAllowedLimits() {
		return allowedLimits;
	}

	public void setAllowedLimits(List<String> allowedLimits) {
		this.allowedLimits = allowedLimits;
	}

	@Override
	public String toString() {
		return "GetPlayerDepositLimitNewGalaxyInfo [currentLimits=" + currentLimits + ", waitingLimits=" + waitingLimits + ", "
				+ "allowedLimits=" + allowedLimits + ", [" + super.toString() + "]" + "]";
	}
}
