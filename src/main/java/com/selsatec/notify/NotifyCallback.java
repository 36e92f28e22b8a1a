/*
 * Callback type handed to subscriptions; it declares no fields or methods.
 */
package com.selsatec.notify;

public class NotifyCallback {
	public NotifyCallback() {
		
	}
	
}
