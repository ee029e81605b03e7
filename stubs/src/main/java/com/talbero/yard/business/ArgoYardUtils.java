package com.talbero.yard.business;

/** Stand-in for the host platform's ArgoYardUtils: only what this module calls. */
public class ArgoYardUtils {
}
