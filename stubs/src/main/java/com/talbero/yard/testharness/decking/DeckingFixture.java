package com.talbero.yard.testharness.decking;

/** Stand-in for the host platform's DeckingFixture: only what this module calls. */
public class DeckingFixture {
}
