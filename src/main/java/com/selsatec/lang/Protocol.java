/*
 * A response envelope: a success flag, message, error and attach texts, and a data map that
 * callers fill through chained set methods that return this. Paging details are copied from a Page
 * into a PageInfo stored under "pageInfo". Lists go under "list", optionally reshaped item by item
 * by a BeanFormat. set with a key list turns beans into nested maps by calling their getters.
 * mapToBean works the other way, building a bean from a map by field name and converting types
 * with convertListToArray and getClassFromPrimitive.
 */
package com.selsatec.lang;

import com.selsatec.web.helper.$;
import com.selsatec.web.util.Page;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一个高效的数据单元，程序可以灵活的快速的将自定义的key值与object类型数据关联起来，这是对于Json协议体转化为Java对象和将Java对象转成成json协议体更有效果
 */
public class Protocol implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * success starts true and error starts as an empty string, while message and attach start
     * null; the constructors and setters overwrite them.
     */
    public Boolean success = true;
    public String message,error="",attach;
    /**
     * Payload map filled by the set methods; setData replaces it wholesale, so earlier entries go
     * with the old map.
     */
    public Map data=new HashMap();

    /**
     * Paging snapshot copied from a Page and stored in data under "pageInfo", exposed both as
     * public fields and through accessors.
     */
    public static class PageInfo{
        public int index,count,size;
        public boolean next,prev;

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public boolean isNext() {
            return next;
        }

        public void setNext(boolean next) {
            this.next = next;
        }

        public boolean isPrev() {
            return prev;
        }

        public void setPrev(boolean prev) {
            this.prev = prev;
        }
    }
    /**
     * Sample run: a substring from 0 to the full length prints the whole string "abcdefg".
     */
    public static  void main(String ... strings){
        System.out.println( "abcdefg".substring(0,"abcdefg".length()));
    }
    /**
     * 将对象以json输出
     * @return
     */
    public  String toString(){
        // Delegates to $.json with this object as the argument.
        return $.json(this);
    }

    public Protocol(){

    }
    public Protocol(Boolean success,String message){
        this.message=message;
        this.success=success;
    }
    public Protocol(Boolean success,String message,String error){
        this.error=error;
        this.message=message;
        this.success=success;
    }
    public Protocol(Boolean success,String message,String error,String attach){
        this.error=error;
        this.message=message;
        this.attach=attach;
        this.success=success;
    }

    /**
     * 返回一个协议体
     * @return
     */
    public static Protocol create(){
        return new Protocol();
    }
    /**
     * 返回一个协议体
     * @param success 默认调用业务方法是否成功，主要区分您在业务调用过程中的异常产生
     * @param message 消息描述
     */
    public static Protocol create(Boolean success,String message){
        return new Protocol(success,message);
    }
    /**
     * 返回一个协议体
     * @param success 默认调用业务方法是否成功，主要区分您在业务调用过程中的异常产生
     * @param message 消息描述
     * @param error 错误信息写入至异常
     */
    public static Protocol create(Boolean success,String message,String error){
        return new Protocol(success,message,error);
    }

    /**
     * 返回一个协议体
     * @param success 默认调用业务方法是否成功，主要区分您在业务调用过程中的异常产生
     * @param message 消息描述
     * @param error 错误信息写入至异常
     * @param attach 附加数据
     */
    public static Protocol create(Boolean success,String message,String error,String attach){
        return new Protocol(success,message,error,attach);
    }
     /**
      * Copies count, next, size, prev and index from the page, narrowing count to int with a cast,
      * and returns this for chaining.
      */
     public  Protocol setPageInfo(Page page ){
         PageInfo pi=new PageInfo();
         pi.count= (int) page.getCount();
         pi.next= page.isNext();
         pi.size= page.getSize();
         pi.prev=page.isPrev();
         pi.index=page.getIndex();
         this.data.put("pageInfo",pi);
         return this;
     }

    /**
     * 通用的bean对象转Map类
     * @param <T>
     */
    public static abstract class BeanFormat<T> extends HashMap{
        public abstract Map format(T item);
        public BeanFormat<T> add(Object k,Object v){
            this.put(k,v);
            return this;
        }
    }

    /**
     * Stores the same pageInfo as setPageInfo, then puts the page's result list under "list",
     * passing each item through format.
     */
    public <T> Protocol setPage(Page<T> page  ,BeanFormat<T> format ){
        PageInfo pi=new PageInfo();
        pi.count= (int) page.getCount();
        pi.next= page.isNext();
        pi.size= page.getSize();
        pi.prev=page.isPrev();
        pi.index=page.getIndex();
        this.data.put("pageInfo",pi);
        this.setList(page.getResult(),format);
        return this;
    }

    /**
     * A null format keeps items unchanged; either way a new list is built, so the caller's list is
     * not stored itself.
     */
    public <T> Protocol setList( List<T> list ,BeanFormat<T> format){
        List lst=new ArrayList();
        for(T item:list){
            lst.add(format==null?item:format.format(item));
        }
        this.setList(lst);
        return this;
    }
    public Protocol setList( List list ){
        this.data.put("list",list);
        return this;
    }

    /**
     * Same per-item formatting as setList, but under a key the caller chooses.
     */
    public <T> Protocol set( String key ,List<T> list ,BeanFormat<T> format){
        List lst=new ArrayList();
        for(T item:list){
            lst.add(format==null?item:format.format(item));
        }
        this.set(key,lst);
        return this;
    }

    public Protocol set( String key ,Object value){
        this.data.put(key,value);
        return this;
    }

    /**
     * A List value becomes a list of maps, one per element; any other value becomes a single map,
     * or null when it is null.
     */
    public <T> Protocol set(String key,Object value,String strKeys){
        if(value instanceof List){
            List list=(List) value;
            List lst=new ArrayList();
            for(Object item:list){
                lst.add(beanToMap(item,strKeys));
            }
            this.data.put(key,lst);
            return this;
        }
        this.data.put(key,beanToMap(value,strKeys));
        return this;
    }

    /**
     * 实体对象装入Map对象
     * @param mp
     * @param strKeys 映射关系，格式:key1,key2.key3，key1会尝试去找getKey1来获得值
     * @return
     */
    private Object beanToMap(Object mp,String strKeys){
        // Example: the keys "name,dept.title" give {name=getName(), dept={title=getTitle() called
        // on the dept value}}.
        if(mp==null)
            return null;
        Map map=new HashMap();
        String[] keys=strKeys.split(",");
        for(String key:keys){
            keyToMap(mp,key,map);
        }
        return map;
    }

    private void keyToMap(Object mp,String skey,Map map){
        // dot is the position of the first dot. -1 means the key is a leaf.
        int dot = skey.indexOf(".");
        // param is the segment before the first dot, e.g. "dept" for "dept.title", or the whole
        // key for a leaf.
        String param = skey.substring(0, dot > -1 ? dot : skey.length());
        Object val=null;
        try {
            Method method = null;
            try {
                // For a non-leaf segment, a getter built from "get" and $.ForMat of "$"+param is
                // tried first, then the one without the "$" prefix; leaves use the plain name.
                method = mp.getClass().getMethod("get" + $.ForMat((dot > -1 ? "$" : "") + param));
            } catch (Exception ex) {
                method = mp.getClass().getMethod("get" + $.ForMat(param));
            }
            method.setAccessible(true);
            val = method.invoke(mp);
        }catch(Exception ex){
            // Any lookup failure, including a null bean, prints a stack trace and leaves val null,
            // so the key is still written.
            ex.printStackTrace();
        }
        Map submap;
        if(dot==-1){
            map.put(param,val);
        }else{
            // An existing nested map is reused, so "dept.title,dept.code" fill one dept map
            // instead of the second replacing the first.
            submap=(Map)map.get(param);
            if(submap==null)
                submap=new HashMap();
             // Recurses on the rest of the path; under a null intermediate value every leaf ends
             // up null.
             keyToMap(val,skey.substring(dot+1),submap);
             map.put(param,submap);
        }
    }

    /**
     * map变为实体
     * @param map
     * @param cls
     * @param <T>
     * @return
     */
    public static <T> T mapToBean(Map map,Class<? extends T> cls)  {
        // Builds a bean with its no-argument constructor, and gives null if that fails. Each field
        // declared on that class is then filled from the map entry with the same name. Absent or
        // null entries leave the field at its default.
        if(map==null)return null;
        Object obj = null;
        try {
            obj = cls.newInstance();
        } catch(Exception iex) {
            iex.printStackTrace();
            return null;
        }
        Field[] fields = obj.getClass().getDeclaredFields();
        for(Field field :fields) {
            field.setAccessible(true);
            try {
                String fieldName = field.getName();
                // For array fields the element type drives conversion; primitives are swapped for
                // wrappers so the checks below can compare classes.
                Class valueType = field.getType().isArray() ? field.getType().getComponentType() :field.getType();
                Class ccls=getClassFromPrimitive(valueType);
                Object objVal = null;
                Object itemVal=map.get(fieldName);
                if(itemVal!=null) {
                    if(field.getType().isArray())
                        objVal = convertListToArray((List)itemVal, valueType);
                    else if (ccls == String.class)
                        objVal = itemVal.toString();
                    else if (ccls.getSuperclass() == Number.class) {
                        // Direct subclasses of Number are parsed through their static
                        // valueOf(String), e.g. 12 for an int field becomes Integer.valueOf("12").
                        objVal = ccls.getMethod("valueOf", String.class).invoke(null,itemVal.toString());
                    } else if (ccls == Boolean.class) {
                        objVal = Boolean.valueOf(itemVal.toString());
                    } else if (ccls == Character.class) {
                        objVal = itemVal.toString().charAt(0);
                    } else if (ccls  == Date.class) {
                        // Dates are read as a count of milliseconds since the epoch.
                        objVal = new Date(Long.valueOf(itemVal.toString()));
                    } else if (ccls.getSuperclass() == Object.class) {
                        // A class whose direct superclass is Object is treated as a nested bean
                        // and built recursively from a nested Map.
                        objVal = mapToBean((Map)itemVal,ccls);
                    } else if (ccls  == Map.class) {
                        objVal = itemVal;
                    } else if (ccls  == List.class) {
                        objVal = itemVal;
                    } else
                        throw new RuntimeException("不可识别的类型"+cls.getName());
                    field.set(obj, objVal);
                }
            }
            catch(Exception ex) {
                // A failing field is reported on stderr and skipped; the remaining fields are
                // still filled.
                System.err.println("INFO1005 - " + ex.getMessage());
            }
        }
        return (T) obj;
    }

    /**
     * Builds an array of the element class with one slot per list item. Items are converted by the
     * rules of mapToBean, minus its Map and List cases. Null items leave the slot at its default,
     * and any exception gives null.
     */
    private static Object convertListToArray(List list,Class cls)  {
        try {
            Object retList = Array.newInstance(cls, list.size());
            Class ccls = getClassFromPrimitive(cls);
            for(int i = 0; i < list.size(); i++) {
                Object itemVal=list.get(i);
                Object objVal = null;
                if(itemVal!=null) {
                    if (ccls == String.class)
                        objVal = itemVal.toString();
                    else if (ccls.getSuperclass() == Number.class) {
                        objVal = ccls.getMethod("valueOf", String.class).invoke(null, itemVal.toString());
                    } else if (ccls == Boolean.class) {
                        objVal = Boolean.valueOf(itemVal.toString());
                    } else if (ccls == Character.class) {
                        objVal = itemVal.toString().charAt(0);
                    } else if (ccls == Date.class) {
                        objVal = new Date(Long.valueOf(itemVal.toString()));
                    } else if (ccls.getSuperclass() == Object.class) {
                        objVal = mapToBean((Map) itemVal, ccls);
                    } else
                        throw new RuntimeException("不可识别的类型" + cls.getName());
                    // Array.set unwraps wrapper values when the array's element type is primitive.
                    Array.set(retList, i, objVal);
                }
            }
            return retList;
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Maps primitives to their wrappers; any other class is returned as it is.
     */
    private static Class getClassFromPrimitive(Class cls){
        if (!cls.isPrimitive())
            return cls;
        // Primitive class names are the keywords, e.g. int.class.getName() is "int".
        String clsName=cls.getName();
        if(clsName.equals("byte"))
            return Byte.class;
        if(clsName.equals("short"))
            return Short.class;
        if(clsName.equals("int"))
            return Integer.class;
        if(clsName.equals("long"))
            return Long.class;
        if(clsName.equals("float"))
            return Float.class;
        if(clsName.equals("double"))
            return Double.class;
        if(clsName.equals("boolean"))
            return Boolean.class;
        if(clsName.equals("char"))
            return Character.class;
        // Reached only for void, the one primitive without a listed wrapper.
        return null;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAttach() {
        return attach;
    }

    public void setAttach(String attach) {
        this.attach = attach;
    }

    public Map getData() {
        return data;
    }

    public void setData(Map data) {
        this.data = data;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }




}
