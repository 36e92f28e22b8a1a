/*
 * Resolves dotted property paths by reflection. getFieldValue walks a live object, calling getters
 * and indexing lists, and returns the end value as a string. getFieldCaption and getField walk
 * declared classes instead, and return the final field's @caption text or a ClassField. The
 * helpers find public no-argument methods, and fields declared on the class itself, returning null
 * rather than throwing.
 */
package com.selsatec.lang;

import com.selsatec.web.helper.$;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 实体操作
 */
public class Feflect {
    /**
     * Sample run: the path bbb[2].aaa asks for index 2 of a two-element list, so the size check
     * yields an empty string.
     */
    public static void main(String ... strings)throws Exception{

        $.add("aaa",4);
        final List list= new ArrayList();
        list.add($.add("aaa",4));
        list.add($.add("aaa",5));

        $.trace(Feflect.getFieldValue(new Object(){
            public List bbb;{
                this.bbb=list;
            }

            public List getBbb() {
                return bbb;
            }

            public void setBbb(List bbb) {
                this.bbb = bbb;
            }
        },"bbb[2].aaa"));
    }

    /**
     * 获取一个实体字段的字符串的值
     * @param bean 实体实例
     * @param field 字段名 例:Sample1.person.name
     * @return 返回他的字符串
     * @throws Exception
     */
    public static String getFieldValue(Object bean,String field)throws  Exception{
        // All segments but the last are steps; e.g. "person.items[1].name" calls getPerson, then
        // getItems and takes element 1, then reads name.
        String[] fields = field.split("\\.");
        String arrayRegx="\\[([0-9]+)?\\]";
        for (int i = 0; i < fields.length-1; i++) {
            // The bracket index is stripped so the segment matches the field declared on the
            // current bean's class.
            String strField = fields[i].replaceAll(arrayRegx, "");
            Field fd=getClassField(bean.getClass(),strField);
            relate relate=fd.getAnnotation(relate.class);
            // A relate annotation on the field replaces the name used to build the getter.
            Method m=bean.getClass().getMethod("get"+ForMat(relate!=null?relate.value():strField));
            bean=m.invoke(bean);
            // A null step ends the walk with an empty string, as does an index at or past the list
            // size below.
            if(bean==null)
                return "";
            Matcher match=Pattern.compile(arrayRegx).matcher(fields[i]);
            if(match.find()){
                int index=0;
                if(match.groupCount()>0)
                    if(!$.empty(match.group(1)))
                        index=Integer.parseInt(match.group(1));
                if(((List) bean).size()<=index)
                    return "";
                bean=((List) bean).get(index);
            }
        }
        // When a Map was reached, the last segment is a key. Otherwise a get<Name>$ method wins
        // over the plain getter, which wins over reading the declared field directly.
        if(bean instanceof Map){
            Map mp=(Map) bean;
            return $.str(mp.get(fields[fields.length-1]));
        }else{
            Method suff=getClassMethod(bean.getClass(),"get"+ForMat(fields[fields.length-1])+"$");
            if(suff!=null)
                return $.str(suff.invoke(bean));
            Method getter=getClassMethod(bean.getClass(),"get"+ForMat(fields[fields.length-1]));
            if(getter!=null)
                return $.str(getter.invoke(bean));
            Field fd=getClassField(bean.getClass(),fields[fields.length-1]);
            if(fd!=null){
                fd.setAccessible(true);
                return $.str(fd.get(bean));
            }
            return "";
        }
    }

    public static String getFieldCaption(Class cls,String strField)throws  Exception{
        // Array markers are dropped: this walk follows field types only and never indexes.
        strField=strField.replace("[]","");
        String[] fields = strField.split("\\.");
        for (int i = 0; i < fields.length-1; i++) {
            String field = fields[i];
            Field fd=getClassField(cls,field);
            RelateClass relate=fd.getAnnotation(RelateClass.class);
            // The next class is the RelateClass value if present, else the declared type of this
            // field or of the field a relate annotation names.
            cls=relate==null?null:relate.value();
            if(cls==null){
                relate relateField=fd.getAnnotation(relate.class);
                cls=getClassField(fd.getDeclaringClass(),relateField!=null?relateField.value():field).getType();
            }
        }
        Field fd=getClassField(cls,fields[fields.length-1]);
        // A missing final field prints a stack trace and returns the text "null"; a field lacking
        // @caption throws instead.
        if(fd==null){
            new Exception("类"+cls.getName()+"找不到"+fields[fields.length-1]+"字段").printStackTrace();
            return "null";
        }else{
             caption cap=fd.getAnnotation(caption.class);
            if(cap==null)
                throw new Exception("类"+cls.getName()+"的"+fields[fields.length-1]+"字段未注解字体描述@caption");
            return cap.value();
        }
    }

    /**
     * Walks the path like getFieldCaption but returns the last field's name, type and annotations;
     * a missing field or any exception on the way gives null.
     */
    public static ClassField getField(Class cls,String strField)throws  Exception{
        try {
        strField=strField.replace("[]","");
        String[] fields = strField.split("\\.");
        for (int i = 0; i < fields.length-1; i++) {
            String field = fields[i];
            Field fd=getClassField(cls,field);
            RelateClass relate=fd.getAnnotation(RelateClass.class);
            cls=relate==null?null:relate.value();
            if(cls==null){
                relate relateField=fd.getAnnotation(relate.class);
                cls=getClassField(fd.getDeclaringClass(),relateField!=null?relateField.value():field).getType();
            }
        }
        Field fd=getClassField(cls,fields[fields.length-1]);
        if(fd==null){
            return null;
        }else{
            ClassField cf=new ClassField();
            cf.setName(fd.getName());
            cf.setType(fd.getType());
            for(Annotation an:fd.getAnnotations()){
                cf.addNote(an);
            }
            return cf;
        }}catch(Exception ex){
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Lowercases the first character, while ForMat uppercases it, so "name" gives the getter name
     * getName; null and empty strings pass through.
     */
    protected static String forMat(String st){
        if (st == null || st.equals("")) return st;
        return st.substring(0, 1).toLowerCase() + st.substring(1);
    }
    protected static String ForMat(String st){
        if (st == null || st.equals("")) return st;
        return st.substring(0, 1).toUpperCase() + st.substring(1);
    }
    protected static Method getClassMethod(Class cls,String methodName){
        Method method=null;
        try {
            method=cls.getMethod(methodName);
        }catch (Exception ex){
        }
        return method;
    }
    /**
     * getDeclaredField ignores superclass fields, so inherited properties are not found here.
     */
    protected static Field getClassField(Class cls,String fieldName){
        Field field=null;
        try {
            field=cls.getDeclaredField(fieldName.replace("[]",""));
        }catch (Exception ex){
        }
        return field;
    }
}
