package com.talbero.yard.business.api;

/** Stand-in for the host platform's YardCompoundField: only what this module calls. */
public class YardCompoundField {
}
