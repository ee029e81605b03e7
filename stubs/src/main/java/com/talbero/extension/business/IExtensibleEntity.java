package com.talbero.extension.business;

/** Stand-in for the host platform's IExtensibleEntity: only what this module calls. */
public interface IExtensibleEntity {
}
