package com.selsatec.util;

import java.lang.reflect.Field;

public  class Reflect {
	String string="我了个去";
	Reflect reflect=null;
	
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
		Object currenObject=object;
		String[] keys=join.split("\\.");
		for (String key : keys) {
			try {
				currenObject=getField(currenObject, key).get(currenObject);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return currenObject;
	}
	/**
	 * @描述 set object 属性
	 */
	public static Object set(Object object,String fieldName,Object value) {
		Object currenObject=object;
		String[] keys=fieldName.split("\\.");
		for (int i = 0; i < keys.length-1; i++) {
			try {
				currenObject=getField(currenObject, keys[i]).get(currenObject);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		try {
			getField(currenObject, keys[keys.length-1]).set(currenObject, value);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return currenObject;
	}
	
	public static void main(String ... strings) {
		Reflect eee=new Reflect();
		System.out.println(get(eee, "string"));
		set(eee, "reflect", eee);
		System.out.println(get(eee, "reflect.reflect.string"));
		set(eee, "reflect.reflect.string", "霏霏");
		System.out.println(get(eee, "reflect.reflect.string"));
		System.out.println(get(eee, "string"));
	}
}
