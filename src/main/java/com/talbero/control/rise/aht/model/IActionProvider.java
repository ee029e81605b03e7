package com.talbero.control.rise.aht.model;

/**
 * IActionProvider.
 */
public interface IActionProvider {

}
