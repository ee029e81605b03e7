package com.talbero.yard.testharness.decking;

/** Stand-in for the host platform's DeckingMixin: only what this module calls. */
public interface DeckingMixin {
}
