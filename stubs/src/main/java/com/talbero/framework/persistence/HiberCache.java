package com.talbero.framework.persistence;

import org.hibernate.metadata.ClassMetadata;
import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host platform's Hibernate metadata cache: only what this module calls. */
public class HiberCache {

    private static final Map<Class, String> AUDIT_ALIASES = new ConcurrentHashMap<>();

    private HiberCache() {
    }

    /** @return the entity name of the named class: its simple name */
    @NotNull
    public static String getEntityNameFromClassName(@NotNull final String inClassName) {
        return inClassName.substring(inClassName.lastIndexOf('.') + 1);
    }

    /** Not available: class metadata needs the host's session factory. */
    public static ClassMetadata getClassMetadata(@NotNull final String inEntityName) {
        throw new UnsupportedOperationException("no Hibernate metadata for " + inEntityName + " without the host's session factory");
    }

    /** Sets the alias under which the entity's audit fields are read. */
    public static void setEntityAliasUsedForAuditFields(@NotNull final Class inEntityClass, @NotNull final String inAlias) {
        AUDIT_ALIASES.put(inEntityClass, inAlias);
    }
}
