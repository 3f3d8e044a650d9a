/*
 * A parse failure that carries an integer exceptionCode along with the usual message and cause.
 * Constructors that take no code leave it at the int default of 0. BaseParser and QQAlbumParser
 * use 602 when the server code is not a success and 601 when the JSON is malformed.
 */
package com.valnovio.mm.exception;

public class ParseException extends BaseException
{
	public String SERVER_ERROR_CODE = "";
	private static final long serialVersionUID = 1L;


	/**
	 * Set only in constructors and read through getExceptionCode.
	 */
	private int exceptionCode ;
	
	public ParseException()
	{
		super();
	}
	
	public ParseException(int exceptionCode)
	{
		super();
		
		this.exceptionCode = exceptionCode;
	}
	
	public ParseException(String message)
	{
		super(message);	
	}
	
	public ParseException(Throwable cause)
	{
		super(cause);
	}

	public ParseException(String message, Throwable cause) {
		super(message, cause);
		
	}

	public ParseException(int exceptionCode, String detailMessage) {
		
		super(detailMessage);
		this.exceptionCode = exceptionCode;
	}

	public ParseException(int exceptionCode, String detailMessage,
			Throwable throwable) {
		
		super(detailMessage, throwable);
		
		this.exceptionCode = exceptionCode;
	}

	public ParseException(int exceptionCode, Throwable throwable) {
		
		super(throwable);
		
		this.exceptionCode = exceptionCode;
	}

	public int getExceptionCode() {
		return exceptionCode;
	}


}
