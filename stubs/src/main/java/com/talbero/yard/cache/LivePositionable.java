package com.talbero.yard.cache;

/** Stand-in for the host platform's LivePositionable: only what this module calls. */
public class LivePositionable {
}
