package com.talbero.control.util;

/**
 * TestCommandGroovyWsInvoker.
 */
public class TestCommandGroovyWsInvoker {

}
