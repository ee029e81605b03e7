/*
 * addChild keeps child keys by entity name in insertion order, but nothing in this stub reads them
 * back or purges anything.
 */
package com.talbero.argo.purge;

import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.framework.portal.UserContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the host platform's base of purge manager tests: a test names the entity class to purge, builds
 * one such entity and records the child entities built with it. Only what this module calls or overrides.
 */
public abstract class AbstractPurgeManagerTestCase extends BaseArgoTestCase {
    private final Map<String, List<Serializable>> _children = new LinkedHashMap<>();

    /** A test case with the name. */
    protected AbstractPurgeManagerTestCase(final String inName) {
        super(inName);
    }

    /** The user context the test runs in. */
    @NotNull
    public abstract UserContext getUserContext();

    /** The class of the entity the test purges. */
    @NotNull
    public abstract Class getEntityClass();

    /** Builds and saves one entity of the class; returns its key. */
    @NotNull
    public abstract Serializable buildTestEntity();

    /** Records a child entity, by entity name and key, built together with the test entity. */
    protected void addChild(@NotNull final String inEntityName, @NotNull final Serializable inKey) {
        _children.computeIfAbsent(inEntityName, inName -> new ArrayList<>()).add(inKey);
    }
}
