package com.talbero.control.rise.aht.model;

/**
 * IPreferenceProvider.
 */
public interface IPreferenceProvider {

}
