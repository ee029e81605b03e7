/*
 * Declares an empty public class with no fields or methods.
 */
package com.talbero.control.portal.optimization.qc.calculator;

public class QcMovePredicate {
  
}
