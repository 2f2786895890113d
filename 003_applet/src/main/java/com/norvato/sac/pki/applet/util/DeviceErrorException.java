package com.norvato.sac.pki.applet.util;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

/**
 * Device Error Exception
 *
 */
public class DeviceErrorException extends Exception {

	private static final long serialVersionUID = 1L;
	private final long errorCode;
	private PKCS11Exception cause;

	/**
	 * Constructor
	 * @param errorCode
	 * @param cause
	 */
	public DeviceErrorException(long errorCode, PKCS11Exception cause) {
		super(cause.getMessage());
		this.errorCode = errorCode;
		this.cause = cause;
	}

	/**
	 * Constructor
	 * @param errorCode
	 * @param message
	 */
	public DeviceErrorException(long errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}
	
	/**
	 * Get Error Code
	 * @return
	 */
	public long getErrorCode() {
		return errorCode;
	}
	
	/**
	 * Get Cause
	 * @return
	 */
	@Override
	public Throwable getCause() {
		return cause;
	}
}
