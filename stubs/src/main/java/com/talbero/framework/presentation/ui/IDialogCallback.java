package com.talbero.framework.presentation.ui;

/** Stand-in for the host's dialog callback: only what this module implements. */
public interface IDialogCallback<T> {

    /** Handles the data of the closed dialog. */
    void process(T inData);
}
