package com.talbero.control.timelines.model.chekind;

/**
 * ICheKindManager.
 */
public interface ICheKindManager {

}
