package com.talbero.framework.presentation.variforms;

/** Stand-in for the host's form actions: only what this module calls. */
public enum FormAction {

    VIEW, CREATE
}
