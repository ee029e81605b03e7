package com.talbero.yard.data;

/** Stand-in for the host platform's DeckingBlockTzLocation: only what this module calls. */
public class DeckingBlockTzLocation {
}
