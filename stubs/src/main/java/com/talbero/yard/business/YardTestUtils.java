package com.talbero.yard.business;

/** Stand-in for the host platform's YardTestUtils: only what this module calls. */
public class YardTestUtils {
}
