package com.talbero.framework.presentation.variforms.providers;

/** Stand-in for the host's variform kinds: only what this module calls. */
public enum VariformTypeEnum {

    TABLE
}
