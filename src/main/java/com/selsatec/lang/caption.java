/*
 * Runtime annotation holding a field's display caption, which Feflect.getFieldCaption returns and
 * requires on the final field.
 */
package com.selsatec.lang;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段描述
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE, ElementType.METHOD})
public @interface caption {
    public String value();
}
