package com.talbero.control.eci.yardcrane.util;

/**
 * TODO_DOC
 */
public class YcDbEcsTestMethods {
}
