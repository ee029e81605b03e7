package com.talbero.framework.presentation.ui.message;

/** Stand-in for the host's dialog button sets: only the constants this module uses. */
public enum ButtonTypes {
    OK, YES_NO
}
