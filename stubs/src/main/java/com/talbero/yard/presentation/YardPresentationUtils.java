package com.talbero.yard.presentation;

/** Stand-in for the host platform's YardPresentationUtils: only what this module calls. */
public class YardPresentationUtils {
}
