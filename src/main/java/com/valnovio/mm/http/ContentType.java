/*
 * Holds the MIME type strings for request and response bodies, including the JSON post type that
 * declares a UTF-8 charset.
 */
package com.valnovio.mm.http;

public class ContentType
{
	public static final String TEXT_XML = "text/xml";
	public static final String TEXT_JSON = "text/json";
	
	public static final  String POST_CONTENT_TYPE_STRING="application/json;charset=utf-8";
	
	/**
	 * Content type header value for HTML forms.
	 */
	public static final String APPLICATION_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";
}
