package com.talbero.yard.data;

/** Stand-in for the host platform's DeckingPositionablesData: only what this module calls. */
public class DeckingPositionablesData {
}
