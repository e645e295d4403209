package com.lanvebex.lifecycle.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention is needed so that field readers can see the annotation through reflection.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface JSONPath {
	/**
	 * JSON path to field
	 */
	String path();

	/**
	 * Type of field
	 */
	String type() default "string";

	/**
	 * Defines if this path is optional; a missing required path causes an exception
	 */
	boolean optional() default false;

	/**
	 * Defines array type
	 */
	Class arrayType() default void.class;
}
