package com.talbero.extension.business;

/** Stand-in for the host platform's ICodeExtensibleEntity: only what this module calls. */
public interface ICodeExtensibleEntity {
}
