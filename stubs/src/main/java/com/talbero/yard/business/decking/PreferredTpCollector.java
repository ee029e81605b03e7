package com.talbero.yard.business.decking;

/** Stand-in for the host platform's PreferredTpCollector: only what this module calls. */
public class PreferredTpCollector {
}
