/*
 * Reads and writes fields by dotted paths such as a.b.c, stepping through declared fields with
 * access checks turned off; any failure prints a stack trace and yields null.
 */
package com.selsatec.util;

import java.lang.reflect.Field;

public  class Reflect {
	String string="我了个去";
	Reflect reflect=null;
	
	/**
	 * Only fields declared by the object's own class are found, not inherited ones; a missing name
	 * returns null, so the caller's next access throws and it returns null too.
	 */
	public static Field getField(Object object,String fieldName){
		Field field=null;
		try {
			field=object.getClass().getDeclaredField(fieldName);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		field.setAccessible(true);//设置强制访问
		return field;
	}
	/**
	 * @描述 get object 属性
	 */
	public static Object get(Object object,String join) {
		Object currentObject=object;
		String[] keys=join.split("\\.");
		for (String key : keys) {
			try {
				currentObject=getField(currentObject, key).get(currentObject);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return currentObject;
	}
	/**
	 * @描述 set object 属性
	 */
	public static Object set(Object object,String fieldName,Object value) {
		Object currentObject=object;
		String[] keys=fieldName.split("\\.");
		// Every key but the last is read to reach the owner of the final field, and that owner is
		// returned.
		for (int i = 0; i < keys.length-1; i++) {
			try {
				currentObject=getField(currentObject, keys[i]).get(currentObject);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		try {
			getField(currentObject, keys[keys.length-1]).set(currentObject, value);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return currentObject;
	}
	
	public static void main(String ... strings) {
		// The sample points reflect at itself, so reflect.reflect.string is sample.string, and
		// setting that path changes what the last print shows.
		Reflect sample=new Reflect();
		System.out.println(get(sample, "string"));
		set(sample, "reflect", sample);
		System.out.println(get(sample, "reflect.reflect.string"));
		set(sample, "reflect.reflect.string", "霏霏");
		System.out.println(get(sample, "reflect.reflect.string"));
		System.out.println(get(sample, "string"));
	}
}
