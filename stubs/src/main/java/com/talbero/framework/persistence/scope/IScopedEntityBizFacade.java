package com.talbero.framework.persistence.scope;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;

/** Stand-in for the host platform's scoped-entity business facade: only what this module calls. */
public interface IScopedEntityBizFacade {

    /** @return whether the user's scope is one that scoped entities support */
    Boolean isUserScopeSupported(UserContext inUserContext, MessageCollector inMessageCollector);

    /** @return the user's login scope at the given level, as values of the given scope-level and scope-key fields */
    ValueObject getLoginScope(UserContext inUserContext, MessageCollector inMessageCollector, MetafieldId inScopeLevelField,
                              MetafieldId inScopeGkeyField, Number inScopeLevel);
}
