/*
 * Reads flags and hooks from a controller configuration held as a nested Map. Top-level keys act
 * as controller-wide defaults, and a "fields" map holds per-field maps that override them. The
 * four flag lookups share one resolution order through getValue: field value, then controller
 * value, then the caller's default. The class also runs static before/after hook methods named in
 * the configuration by reflection. It fills null fields of an object from configured
 * "defaultValue" entries.
 */
package com.selsatec.web.helper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 控制器访问工具类
 */
public class ControllerHelper {
	
	/**
	 * Example: controller {editable:false, fields:{name:{editable:true}}} gives true for "name".
	 * It gives false for "age", because the missing field map makes getValue fall back to the
	 * controller value. A null controller gives defaultValue.
	 */
	public static Boolean editable(Map controller, String key, Boolean defaultValue) {
        String type                 = "editable";
		Boolean bAble			    = null;

		if (controller!=null) {
			Boolean bDefaultEditable  = getValue(controller, type, null);
			Map fields                = (Map) controller.get("fields");
            if(fields!=null){
                Map field           = (Map) fields.get(key);
                bAble             	= getValue(field, type, bDefaultEditable);
            }else{
                bAble = bDefaultEditable;
            }

		}
		// bAble stays null only when neither the field nor the controller sets the flag.
		if (bAble != null) return bAble;
		return defaultValue;
	}

    /**
     * Same resolution as editable, using the "visible" key.
     */
    public static Boolean visible(Map controller, String key, Boolean defaultValue) {
        String type                 = "visible";
		Boolean bAble             	= null;

		if (controller!=null) {
			Boolean bDefaultVisible  = getValue(controller, type, null);
			Map fields                = (Map) controller.get("fields");
            if(fields!=null){
                Map field             = (Map) fields.get(key);
                bAble             	= getValue(field, type, bDefaultVisible);
            }else{
                bAble                 = bDefaultVisible;
            }

		}
		if (bAble != null) return bAble;
		return defaultValue;
	}

    /**
     * Same resolution as editable, using the "queryable" key.
     */
    public static Boolean queryable(Map controller, String key, Boolean defaultValue) {
        String type                 = "queryable";
		Boolean bAble             	= null;

		if (controller!=null) {
			Boolean bDefaultQueryable  = getValue(controller, type, null);
			Map fields                = (Map) controller.get("fields");
            if(fields!=null){
                Map field                = (Map) fields.get(key);
                bAble             = getValue(field, type, bDefaultQueryable);
            }else{
                bAble = bDefaultQueryable;
            }

		}
		if (bAble != null) return bAble;
		return defaultValue;
	}

    /**
     * Same resolution as editable, using the "listable" key.
     */
    public static Boolean listable(Map controller, String key, Boolean defaultValue) {
        String type                 = "listable";
		Boolean bAble             	= null;

		if (controller!=null) {
			Boolean bDefaultListable  = getValue(controller, type, null);
			Map fields                = (Map) controller.get("fields");
            if(fields!=null){
                Map field                = (Map) fields.get(key);
                bAble             = getValue(field, type, bDefaultListable);
            }else{
                bAble = bDefaultListable;
            }

		}
		if (bAble != null) return bAble;
		return defaultValue;
	}

	/**
	 * 获取权限配置项目
	 * 
	 * @param controller
	 * @param key
	 * @return
	 */
	public static Object permission(Map controller, String key) {

		if (controller == null)
			controller = new HashMap<String, Object>();

		// When "canExp" is absent, the loop builds a fresh list of 13 true values, indices 0
		// through 12. That list is returned but not stored back into the controller.
		if (key.equals("canExp")) {
			List canExp = (List) controller.get("canExp");
			if (canExp == null) {
				canExp = new ArrayList();
				for (int i = canExp.size(); i < 13; i++)
					canExp.add(true);
				return canExp;
			} else
				return canExp;
		}
		// An absent key means allowed (true); a present value is cast to Boolean, so any other
		// type throws ClassCastException.
		return (Boolean)(controller.get(key)==null?true:controller.get(key));
	}

	/**
	 * 获取自定义属性
	 * <p>
	 * @param controller
	 * @param key
	 * @return
	 */
	public static Boolean get(Map controller, String key){
		// A null controller gives false, but a missing key in a non-null controller gives true.
		if(controller==null) return false;
		return (Boolean)(controller.get(key)==null?true:controller.get(key));
	}
	
	/**
	 * 获取值
	 * <p>
	 * 
	 * @param map
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static <T> T getValue(Map map, String key, T defaultValue) {
		// A null map and a null value both yield the default. The cast is unchecked, so a wrong
		// stored type only fails where the caller assigns the result.
		if (map == null)
			return defaultValue;
		T value = (T) map.get(key);
		return value == null ? defaultValue : value;
	}

	/**
	 * 执行Controller的After中定义的函数
	 * <p>
	 * 
	 * @param controller
	 * @param object
	 */
	public static void executeControllerAfter(Map controller,Object object) {
		// Each "after" entry names className and methodName. The method is found with parameters
		// (Map, Object) and invoked with a null target, so it must be public and static. Hooks run
		// in list order, and the first failure is wrapped in RuntimeException and stops the rest.
		if (controller == null)
			return;
		List<Map> functions = null;
		try {
			functions = (List) controller.get("after");
			if (functions == null)
				return;
			
			for (Map map : functions) {
				
				String className  = (String) map.get("className");
				String methodName = (String) map.get("methodName");

				Class<?> cls      = Class.forName(className);
				Method method     = cls.getMethod(methodName, new Class[] { Map.class ,Object.class});

				method.invoke(null, new Object[] { controller ,object});

			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * 执行Controller的Before中定义的函数
	 * <p>
	 * 
	 * @param controller
	 * @param object
	 */
	public static void executeControllerBefore(Map controller,Object object) {
		// Same mechanism as executeControllerAfter, reading the "before" list instead.
		if (controller == null)
			return;
		List<Map> functions = null;
		try {
			functions = (List) controller.get("before");
			if (functions == null)
				return;
			
			for (Map map : functions) {
				
				String className  = (String) map.get("className");
				String methodName = (String) map.get("methodName");

				Class<?> cls      = Class.forName(className);
				Method method     = cls.getMethod(methodName, new Class[] { Map.class ,Object.class});

				method.invoke(null, new Object[] { controller ,object});

			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	
	/**
	 * 给以控制器配置中的标记了默认值的字段设置默认值
	 * <p>
	 * 
	 * @param object
	 * @param controller
	 */
	public static void setObjectDefaultValue(Object object, Map controller) {
		
		if(controller==null) return;

		Map map=(Map)controller.get("fields");
		if(map==null) return;
		
		// Only fields declared by the object's own class are visited, not inherited ones. A field
		// is filled only while its current value is null.
		Field[] fields = object.getClass().getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				if (field.get(object) == null) {
					Map fieldInfo=(Map)map.get(field.getName());
					if(fieldInfo==null){
						continue;
					}
					if (fieldInfo.get("defaultValue") == null) {
						continue;
					}
					Class classType = getClassFromPrimitive(field.getType());
		            Object objectValue=fieldInfo.get("defaultValue");
		            if(objectValue!=null){
		            	String sObjectValue=objectValue.toString();
		            	if(!$.empty(sObjectValue)){
			            	Object convertValue=null;
				            // Number subclasses are converted with their static valueOf(String),
				            // e.g. an Integer field with defaultValue "5" gets
				            // Integer.valueOf("5"). A Date is built from a millisecond count
				            // string. Any other type leaves convertValue null, so the field stays
				            // null.
				            if(classType.getSuperclass()==Number.class){
				            	convertValue=classType.getMethod("valueOf", String.class).invoke(null,sObjectValue);
				            }else if(classType==String.class){
				            	convertValue=sObjectValue;
				            }else if(classType==Date.class){
				            	convertValue=new Date(Long.valueOf(sObjectValue));
				            }
				            field.set(object, convertValue);
						}
		            }
				} 
				
			} catch (Exception ex) {
				// A failure on one field is printed and the loop moves on to the next field.
				ex.printStackTrace();
				continue;
			}
		}
	}

	/**
	 * 根据Primitive获取对应的类型
	 * <p>
	 * 
	 * @param type
	 * @return
	 */
	public static Class getClassFromPrimitive(Class type) {
		
		// Non-primitive types are returned unchanged, and the six numeric primitives map to their
		// wrappers. boolean, char and void fall through to null.
		if (!type.isPrimitive()) return type;
		String className = type.getName();
		if (className.equals("byte")) return Byte.class;
		if (className.equals("short")) return Short.class;
		if (className.equals("int")) return Integer.class;
		if (className.equals("long")) return Long.class;
		if (className.equals("float")) return Float.class;
		if (className.equals("double")) return Double.class;
		return null;
	}
}
