package com.talbero.security.business.user;

import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.util.scope.ScopeCoordinates;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/** Stand-in for the host platform's user entity: keeps what is set and returns it. */
public class BaseUser extends HibernatingEntity {

    private Long _buserGkey;
    private ScopeCoordinates _broadestAllowedScope;
    private final Set<SecRole> _buserRoleList = new HashSet<>();

    @Override
    public Serializable getPrimaryKey() {
        return _buserGkey;
    }

    /** @return the primary key */
    public Long getBuserGkey() {
        return _buserGkey;
    }

    /** @return the broadest scope the user may work in */
    public ScopeCoordinates getBroadestAllowedScope() {
        return _broadestAllowedScope;
    }

    /** @param inRoles the user's roles */
    public void setBuserRoleList(final Set<SecRole> inRoles) {
        _buserRoleList.clear();
        _buserRoleList.addAll(inRoles);
    }
}
