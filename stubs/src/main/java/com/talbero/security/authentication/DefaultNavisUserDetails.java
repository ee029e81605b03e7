/*
 * Each UserDetails method throws here, whereas Spring Security reads them for the user's
 * authorities, credentials and account flags, so handing this object to its authentication fails.
 */
package com.talbero.security.authentication;

import com.talbero.security.business.user.BaseUser;
import org.jetbrains.annotations.NotNull;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.userdetails.UserDetails;

/** Stand-in for the host platform's user details; the host's user and privilege data are not part of this build. */
public class DefaultNavisUserDetails implements UserDetails {

    private final BaseUser _user;

    /** @param inUser the user */
    public DefaultNavisUserDetails(@NotNull final BaseUser inUser) {
        _user = inUser;
    }

    @Override
    public GrantedAuthority[] getAuthorities() {
        throw new UnsupportedOperationException("host user details are not available");
    }

    @Override
    public String getPassword() {
        throw new UnsupportedOperationException("host user details are not available");
    }

    @Override
    public String getUsername() {
        throw new UnsupportedOperationException("host user details are not available");
    }

    @Override
    public boolean isAccountNonExpired() {
        throw new UnsupportedOperationException("host user details are not available");
    }

    @Override
    public boolean isAccountNonLocked() {
        throw new UnsupportedOperationException("host user details are not available");
    }

    @Override
    public boolean isCredentialsNonExpired() {
        throw new UnsupportedOperationException("host user details are not available");
    }

    @Override
    public boolean isEnabled() {
        throw new UnsupportedOperationException("host user details are not available");
    }
}
