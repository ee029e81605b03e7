package com.talbero.yard.portal.moves;

/** Stand-in for the host platform's ICacheBasedWorkFinder: only what this module calls. */
public interface ICacheBasedWorkFinder {
}
