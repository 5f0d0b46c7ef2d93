package com.draradex.android.sdk;

/**
 * Exception encountered while using the SDK.
 */
public class DraradexSdkRuntimeException extends RuntimeException {

	private static final long serialVersionUID = -2703822065407001691L;

	/**
	 * This is 500 when the exception wraps a cause; otherwise it is whatever code the caller gave.
	 */
	final int code;

	/**
	 * @param e "{@code Exception}"
	 */
	public static void throwDraradexSdkRuntimeException(Exception e) {
		e.printStackTrace();
		// An existing DraradexSdkRuntimeException is rethrown as-is so its code is kept; any
		// other exception is wrapped with code 500.
		throw (e instanceof DraradexSdkRuntimeException ? (DraradexSdkRuntimeException)e : new DraradexSdkRuntimeException(e));		
	}

	/**
	 * @param code "{@code code}"
	 * @param message "{@code message}"
	 */
	public DraradexSdkRuntimeException(int code, String message) {
		super(message);
		this.code = code;
	}

	/**
	 * @param cause "{@code Throwable}"
	 */
	public DraradexSdkRuntimeException(Throwable cause) {
		super(cause);
		this.code = 500;
	}

    /**
     * Returns code associated with exception.
     */
    public int getCode() {
    	return this.code;
    }
}
