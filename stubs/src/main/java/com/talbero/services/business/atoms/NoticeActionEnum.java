package com.talbero.services.business.atoms;

/** Stand-in for the host platform's notice actions: the ones this module uses. */
public enum NoticeActionEnum {
    /** The notice runs a code extension. */
    CODE_EXTENSION
}
