/*
 * Gateway request that submits a button press from an advanced dialog. It carries the action,
 * button and window-session identifiers, plus a list of ActionFailureData entries named
 * failedHTCMDs. The only constructor sets the fixed message ID, and each field is then filled
 * through its setter.
 */
package com.bralevo.ums.gateway.authentication.messages;

import com.bralevo.system.common.types.messages.MessagesEnum;
import com.bralevo.system.gateway.security.authentication.messages.galaxy.AbstractCorrelationIdGalaxyRequest;
import com.bralevo.ums.common.types.authentication.ActionFailureData;
import com.bralevo.ums.common.types.authentication.request.ISubmitAdvancedDialogRequest;

import java.util.List;

public class UMSGW_SubmitAdvancedDialogRequest extends AbstractCorrelationIdGalaxyRequest implements ISubmitAdvancedDialogRequest {
	private static final long serialVersionUID = 1L;
	/**
	 * The ID is read once from MessagesEnum when the class loads and is passed to the base class
	 * for every instance.
	 */
	public static final Integer ID = MessagesEnum.UMSGW_SubmitAdvancedDialogRequest.getId();
	private String actionId;
	private String buttonId;
	/**
	 * The setter keeps the caller's list reference, so later changes to that list show in this
	 * request and in its toString output.
	 */
	private List<ActionFailureData> failedHTCMDs;
	private String windowSessionId;

	/**
	 * All four fields start as null, so senders must call the setters before dispatching the
	 * request.
	 */
	public UMSGW_SubmitAdvancedDialogRequest() {
		super(ID);
	}

	@Override
	public String getActionId() {
		return actionId;
	}

	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	@Override
	public String getButtonId() {
		return buttonId;
	}

	public void setButtonId(String buttonId) {
		this.buttonId = buttonId;
	}

	@Override
	public List<ActionFailureData> getFailedHTCMDs() {
		return failedHTCMDs;
	}

	public void setFailedHTCMDs(List<ActionFailureData> failedHTCMDs) {
		this.failedHTCMDs = failedHTCMDs;
	}

	@Override
	public String getWindowSessionId() {
		return windowSessionId;
	}

	public void setWindowSessionId(String windowSessionId) {
		this.windowSessionId = windowSessionId;
	}

	@Override
	public String toString() {
		// Unlike the forgot-username request, no field is masked here, and the list prints through
		// each element's own toString.
		return "UMSGW_SubmitAdvancedDialogRequest [actionId=" + actionId + ", buttonId=" + buttonId + ", failedHTCMDs=" + failedHTCMDs + ", windowSessionId=" + windowSessionId + ", [" + super.toString()
				+ "]" + "]";
	}
}
