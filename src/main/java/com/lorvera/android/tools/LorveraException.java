/*
 * A checked exception for the SDK whose four constructors pass message and cause straight to
 * Exception.
 */
package com.lorvera.android.tools;

/**
 * LorveraException.java
 * @description Custom exception for the SDK
 */
public class LorveraException extends Exception{
	public LorveraException(){
		super();
	}
	
	public LorveraException(String message){
		super(message);
	}
	
	public LorveraException(Throwable cause){
		super(cause);
	}
	
	public LorveraException(String message, Throwable cause){
		super(message, cause);
	}
}
