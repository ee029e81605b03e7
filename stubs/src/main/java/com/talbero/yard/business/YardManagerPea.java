package com.talbero.yard.business;

/** Stand-in for the host platform's yard manager implementation: only what this module calls (its class, for logging). */
public class YardManagerPea {

}
