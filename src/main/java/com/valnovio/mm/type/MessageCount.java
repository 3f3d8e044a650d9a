/*
 * Serializable wrapper around a single int total.
 */
package com.valnovio.mm.type;

import java.io.Serializable;

public class MessageCount implements IType,Serializable { 
	private static final long serialVersionUID = 1L; 
	
	public int total;

}
