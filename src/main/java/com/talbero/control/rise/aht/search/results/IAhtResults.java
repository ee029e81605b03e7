package com.talbero.control.rise.aht.search.results;

/**
 * IAhtResults.
 */
public interface IAhtResults {

}
