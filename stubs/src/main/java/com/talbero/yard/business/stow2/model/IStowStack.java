package com.talbero.yard.business.stow2.model;

/** Stand-in for the host platform's IStowStack: only what this module calls. */
public interface IStowStack {
}
