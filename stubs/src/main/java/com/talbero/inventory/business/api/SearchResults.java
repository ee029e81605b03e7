package com.talbero.inventory.business.api;

/** Stand-in for the host platform's search results: only what this module calls. */
public class SearchResults {
}
