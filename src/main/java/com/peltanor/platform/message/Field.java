/*
 * Marks a field for ProtocolMessageConfig: value is its wire key, order its slot index, and a
 * non-Object mapping overrides its type.
 */
package com.peltanor.platform.message;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Field {
	String value(); 
	
	int order();
	
	Class<?> mapping() default Object.class;
}
