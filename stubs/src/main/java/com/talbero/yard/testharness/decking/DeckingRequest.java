package com.talbero.yard.testharness.decking;

/** Stand-in for the host platform's DeckingRequest: only what this module calls. */
public class DeckingRequest {
}
