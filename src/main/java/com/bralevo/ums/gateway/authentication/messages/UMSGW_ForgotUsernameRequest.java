/*
 * Gateway request that asks the server to recover a username from a birth date, an email and a
 * casino name. Both constructors pass the fixed message ID to the base class, and the fields can
 * be set either all at once or one at a time through setters.
 */
package com.bralevo.ums.gateway.authentication.messages;

import com.bralevo.core.common.types.api.SecurityUtils;
import com.bralevo.system.common.types.messages.MessagesEnum;
import com.bralevo.system.gateway.security.authentication.messages.galaxy.AbstractCorrelationIdGalaxyRequest;
import com.bralevo.ums.common.types.authentication.request.IForgotUsernameRequest;

public class UMSGW_ForgotUsernameRequest extends AbstractCorrelationIdGalaxyRequest implements IForgotUsernameRequest {

	private static final long serialVersionUID = -7814325225985525698L;

	/**
	 * The message ID is looked up once from MessagesEnum when the class loads, and every instance
	 * passes this same value to its base class.
	 */
	public static final Integer ID = MessagesEnum.UMSGW_UMSForgotUsernameRequest.getId();

	private String verificationBirthDate;

	private String email;

	private String casinoName;

	/**
	 * Leaves all three fields null, so they must be filled in through the setters before the
	 * request carries any data.
	 */
	public UMSGW_ForgotUsernameRequest() {
		super(ID);
	}

	/**
	 * Stores the three values exactly as given, with no checks for null or format.
	 */
	public UMSGW_ForgotUsernameRequest(String verificationBirthDate, String email, String casinoName) {
		super(ID);
		this.verificationBirthDate = verificationBirthDate;
		this.email = email;
		this.casinoName = casinoName;
	}

	@Override
	public String getVerificationBirthDate() {
		return verificationBirthDate;
	}

	public void setVerificationBirthDate(String verificationBirthDate) {
		this.verificationBirthDate = verificationBirthDate;
	}

	@Override
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@Override
	public String getCasinoName() {
		return casinoName;
	}

	public void setCasinoName(String casinoName) {
		this.casinoName = casinoName;
	}

	@Override
	public String toString() {
		// Birth date and email go through SecurityUtils.getMaskedValue before they are printed,
		// while casinoName and the base class's text are printed unchanged.
		return "ForgotUsernameRequest [verificationBirthDate=" + SecurityUtils.getMaskedValue(verificationBirthDate)
				+ ", email=" + SecurityUtils.getMaskedValue(email) + ", casinoName=" + casinoName + ", ["
				+ super.toString() + "]"
				+ "]";
	}
}
