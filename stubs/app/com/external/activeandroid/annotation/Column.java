// A small stand-in for the ActiveAndroid-style ORM the app was written against:
// marks a Model field stored in a table column (unique = a row with the same value is replaced).
package com.external.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
	String name();

	boolean unique() default false;
}
