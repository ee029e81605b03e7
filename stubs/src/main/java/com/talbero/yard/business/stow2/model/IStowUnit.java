package com.talbero.yard.business.stow2.model;

/** Stand-in for the host platform's IStowUnit: only what this module calls. */
public interface IStowUnit {
}
