package com.talbero.framework.persistence.scope;

import com.talbero.framework.configuration.IScopeEnum;
import com.talbero.framework.util.scope.ScopeCoordinates;
import org.jetbrains.annotations.NotNull;

import java.io.Serializable;

/** Stand-in for the host platform's entity scoper (it maps scope levels and keys to scopes): only what this module calls. */
public abstract class EntityScoper {

    /** @return the most specific scope level the scoper supports */
    @NotNull
    public abstract IScopeEnum getMostSpecificSupportedScopeEnum();

    /** @return the scope level with the given number */
    @NotNull
    public abstract IScopeEnum getScopeEnum(int inScopeLevel);

    /** @return the coordinates of the scope node at the given level with the given key */
    @NotNull
    public abstract ScopeCoordinates getScopeCoordinates(@NotNull IScopeEnum inScopeLevel, @NotNull Serializable inScopeKey);

    /** @return the entity of the scope node at the given coordinates */
    @NotNull
    public abstract ScopeNodeEntity getScopeNodeEntity(@NotNull ScopeCoordinates inScopeCoordinates);
}
