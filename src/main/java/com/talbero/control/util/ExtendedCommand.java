package com.talbero.control.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that evaluates an extended script command. The method gets the groups the syntax captured
 * and answers whether processing goes on.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ExtendedCommand {

  /**
   * @return the regular expression a script line must match to be this command
   */
  String syntax();

  /**
   * @return the key that orders this command among the others; empty for the evaluator's own order
   */
  String ordering() default "";
}
