package com.talbero.yard.business;

/** Stand-in for the host platform's ArgoBerthModelUtils: only what this module calls. */
public class ArgoBerthModelUtils {
}
