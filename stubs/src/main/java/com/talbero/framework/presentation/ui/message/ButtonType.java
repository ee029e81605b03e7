package com.talbero.framework.presentation.ui.message;

/** Stand-in for the host's dialog buttons: only the constants this module uses. */
public enum ButtonType {
    YES
}
