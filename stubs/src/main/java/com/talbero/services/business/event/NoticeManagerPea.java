package com.talbero.services.business.event;

/** Stand-in for the host platform's notice manager bean: this module only looks it up. */
public class NoticeManagerPea {
}
