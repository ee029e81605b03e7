package com.talbero.yard.business;

/** Stand-in for the host platform's berth model helpers: only what this module calls. */
public class ArgoBerthModelUtils {

}
