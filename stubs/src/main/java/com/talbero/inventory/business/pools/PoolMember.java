package com.talbero.inventory.business.pools;

import com.talbero.argo.business.reference.ScopedBizUnit;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's membership of a line operator in a pool: only what this module calls. */
public class PoolMember {

    private static final List<PoolMember> MEMBERS = new ArrayList<>();

    private final Pool _pool;
    private final ScopedBizUnit _member;

    private PoolMember(final Pool inPool, final ScopedBizUnit inMember) {
        _pool = inPool;
        _member = inMember;
    }

    /** @return the membership of the operator in the pool, made when there is none */
    public static PoolMember findPoolMember(final Pool inPool, final ScopedBizUnit inMember) {
        synchronized (MEMBERS) {
            for (PoolMember member : MEMBERS) {
                if (member._pool == inPool && member._member == inMember) {
                    return member;
                }
            }
            PoolMember member = new PoolMember(inPool, inMember);
            MEMBERS.add(member);
            return member;
        }
    }

    /** @return the pool */
    public Pool getPool() {
        return _pool;
    }

    /** @return the member */
    public ScopedBizUnit getMember() {
        return _member;
    }
}
