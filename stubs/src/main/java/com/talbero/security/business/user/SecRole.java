package com.talbero.security.business.user;

import com.talbero.framework.persistence.HibernatingEntity;

/** Stand-in for the host platform's security role entity; the module only collects roles. */
public abstract class SecRole extends HibernatingEntity {
}
