package com.talbero.framework.presentation.command;

/** Stand-in for the host's UI destination kinds: only what this module calls. */
public enum DestinationEnum {

    DIALOG, OVERLAPPED
}
