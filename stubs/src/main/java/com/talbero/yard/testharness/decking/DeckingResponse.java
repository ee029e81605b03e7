package com.talbero.yard.testharness.decking;

/** Stand-in for the host platform's DeckingResponse: only what this module calls. */
public class DeckingResponse {
}
