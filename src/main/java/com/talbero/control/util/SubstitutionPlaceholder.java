package com.talbero.control.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that gives the text that replaces a substitution placeholder in a script. The method gets
 * the groups the syntax captured.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubstitutionPlaceholder {

  /**
   * @return the regular expression that finds the placeholder
   */
  String syntax();

  /**
   * @return the key that orders this placeholder among the others; empty for the evaluator's own order
   */
  String ordering() default "";
}
