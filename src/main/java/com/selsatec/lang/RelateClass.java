/*
 * Runtime annotation naming the class that Feflect steps into when a path passes through the
 * annotated field.
 */
package com.selsatec.lang;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 关联关系
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE, ElementType.METHOD})
public @interface RelateClass {
    Class value();
}
