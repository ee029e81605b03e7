package com.talbero.framework.configuration;

/** Stand-in for the host platform's scope level type; the module only passes it on. */
public interface IScopeEnum {
}
