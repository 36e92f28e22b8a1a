/*
 * Describes one reflected field: its name, its type, and its annotations keyed by simple
 * annotation name, so a second annotation of the same type replaces the first. Each annotation is
 * wrapped in a Note.
 */
package com.selsatec.lang;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Map;

public class ClassField {
	String name;
	Class type;
	Map<String,Note> notes=new HashMap<String , Note>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Class getType() {
        return type;
    }

    public void setType(Class type) {
        this.type = type;
    }

    public Map<String, Note> getNotes() {
        return notes;
    }

    public void addNote(Annotation annotation){
         this.notes.put(annotation.annotationType().getSimpleName(),new Note(annotation));
     }

	 public class Note<K,V> extends HashMap<K,V>{
		 Annotation annotation;
		 public Note(Annotation annotation){
			 this.annotation = annotation;
		 }
		 /**
		  * Calls the annotation member named by the key, e.g. get("value"); any failure prints a
		  * stack trace and gives null.
		  */
		 @Override
		 public V get(Object key){
			 try {
				 return (V) annotation.annotationType().getMethod(key.toString()).invoke(annotation);
			 }catch (Exception e){
				 e.printStackTrace();
			 }
			 return null;
		 }
	 }

}
