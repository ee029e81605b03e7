package com.talbero.yard.business;

/** Stand-in for the host platform's YardUtils: only what this module calls. */
public class YardUtils {
}
