package com.talbero.argo.business.model;

/**
 * Stand-in for the host platform's ArgoLockProvider: only what this module calls. A lock (of a type, for a
 * qualifier) is taken in memory: {@link #setLock} waits until no other thread holds it, and the lock is held until
 * the persistence template's work that took it ends, as the host holds it until its transaction ends.
 */
public class ArgoLockProvider {

    private static final com.talbero.framework.util.internationalization.PropertyKey LOCK_NOT_TAKEN =
            new com.talbero.framework.util.internationalization.PropertyKeyImpl("LOCK_NOT_TAKEN", "the lock {0} for {1} was not taken: {2}");
    private static final java.util.Map<String, ArgoLock> LOCKS = new java.util.HashMap<>();
    private static final ThreadLocal<java.util.List<ArgoLock>> HELD = ThreadLocal.withInitial(java.util.ArrayList::new);

    /** Host operation isLocked; not available outside the host platform. */
    public static boolean isLocked(final com.talbero.argo.business.atoms.LockTypeEnum inLockType, final Object inCheShortName) {
        throw new UnsupportedOperationException("isLocked needs the host platform");
    }

    /**
     * Takes the lock of the given type for the given qualifier, waiting while another thread holds it.
     *
     * @return the lock, now held by this thread
     * @throws com.talbero.framework.util.BizViolation when the wait is interrupted
     */
    public static com.talbero.argo.business.model.ArgoLock setLock(final com.talbero.argo.business.atoms.LockTypeEnum inLockType, final String inLockGkey) throws com.talbero.framework.util.BizViolation {
        final ArgoLock lock;
        synchronized (LOCKS) {
            lock = LOCKS.computeIfAbsent(inLockType.getKey() + "/" + inLockGkey, inKey -> new ArgoLock());
        }
        try {
            lock.getHeldLock().lockInterruptibly();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw com.talbero.framework.util.BizViolation.create(LOCK_NOT_TAKEN, e, inLockType.getKey(), inLockGkey, e);
        }
        HELD.get().add(lock);
        return lock;
    }

    /** @return the number of locks this thread holds */
    public static int getHeldLockCount() {
        return HELD.get().size();
    }

    /** Releases the locks this thread took since it held the given number (the end of the work that took them). */
    public static void releaseLocks(final int inHeldBefore) {
        final java.util.List<ArgoLock> held = HELD.get();
        while (held.size() > inHeldBefore) {
            held.remove(held.size() - 1).getHeldLock().unlock();
        }
    }
}
