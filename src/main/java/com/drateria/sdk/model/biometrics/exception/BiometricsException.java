/*
 * Checked exception that pairs a message or cause with an integer error code, which callers pick
 * from the constants below and read back through getErrorCode. Each constructor sets the code
 * exactly once, and the message-only constructor falls back to ERROR_UNKNOWN.
 */
package com.drateria.sdk.model.biometrics.exception;

public class BiometricsException extends Exception
{

	/**
	 * Codes are plain ints rather than an enum, so any value can be passed in; NO_ERROR and
	 * ERROR_TIMEOUT are the only negative ones.
	 */
	public static final int NO_ERROR = -1;
	public static final int ERROR_UNKNOWN = 0;
	public static final int ERROR_INITIALIZATION = 1;
	public static final int ERROR_CAUSED_BY_UNCHECKED_EXCEPTION = 2;
	public static final int ERROR_DETECTING_SUBJECT_EXCEPTION = 3;
	public static final int ERROR_DETECTING_METHOD_NOT_FOUND = 4;
	public static final int ERROR_DIGESTING_EXCEPTION = 5;
	public static final int ERROR_DIGESTING_METHOD_NOT_FOUND = 6;
	public static final int ERROR_DIGESTING_RETRIES_EXCEEDED = 7;
	public static final int ERROR_UNSUPPORTED_CONGIF = 8;
	public static final int ERROR_TEMPLATE_HANDLING = 9;
	
	public static final int ERROR_SAMPLER_INITIALIZATION = 100;
	public static final int ERROR_TIMEOUT = -10000;

	private final int code;

	public BiometricsException(Throwable cause, int code)
	{
		super(cause);
		this.code = code;
	}

	public BiometricsException(String detailMessage, int code)
	{
		super(detailMessage);
		this.code = code;
	}

    public BiometricsException(String detailMessage)
    {
        super(detailMessage);
        this.code = ERROR_UNKNOWN;
    }

	public BiometricsException(String detailMessage, Throwable cause, int code)
	{
		super(detailMessage, cause);
		this.code = code;
	}

	public int getErrorCode()
	{
		return code;
	}
}
