package com.talbero.yard.business;

/** Stand-in for the host platform's YardManagerPea: only what this module calls. */
public class YardManagerPea {
}
