/*
 * Holds the issuer and subject names, serial number and signing time of a token certificate, and
 * renders them as an indented XML-like text block that the token utilities sign as login content.
 */
package com.norvato.sac.pki.applet.util;

import java.util.Date;

/**
 * User login information.
 * 
 */
public class LoginInfo {

	private String serialNumber;
	private String subjectDN;
	private String issuerDN;
	private Date signDateTime;

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getSubjectDN() {
		return subjectDN;
	}

	public void setSubjectDN(String subjectDN) {
		this.subjectDN = subjectDN;
	}

	public Date getSignDateTime() {
		return signDateTime;
	}

	public void setSignDateTime(Date signDateTime) {
		this.signDateTime = signDateTime;
	}

	public String getIssuerDN() {
		return issuerDN;
	}

	public void setIssuerDN(String issuerDN) {
		this.issuerDN = issuerDN;
	}

	@Override
	public String toString() {
		// Values are appended unescaped in the order issuer, serial, time, subject; a null field
		// prints as the text null, and the date prints in Date.toString form.
		StringBuffer loginInfo = new StringBuffer();
		loginInfo.append("<LoginInfo>").append("\n\t")
				.append("<IssuerDN>").append(issuerDN).append("</IssuerDN>")
				.append("\n\t").append("<SerialNumber>").append(serialNumber)
				.append("</SerialNumber>").append("\n\t")
				.append("<SignDateTime>").append(signDateTime)
				.append("</SignDateTime>").append("\n\t")
				.append("<SubjectDN>").append(subjectDN).append("</SubjectDN>")
				.append("\n").append("</LoginInfo>");
		return loginInfo.toString();
	}

}
