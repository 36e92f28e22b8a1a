/*
 * Abstract callback holding a target object, its creation time, a done flag and any caught
 * exception.
 */
package com.selsatec.util;

import java.util.Date;

public  abstract class Meet {
	
	public  Date start=new Date();
	public Exception exception=null;
	public  Boolean meeted=false;
	public Object object=null;
	public Meet(Object object){
		this.object=object;
	}
	public abstract void execute(Object ... objects);

}
