package com.talbero.yard.data;

/** Stand-in for the host platform's DeckingStacksAndSectionData: only what this module calls. */
public class DeckingStacksAndSectionData {
}
