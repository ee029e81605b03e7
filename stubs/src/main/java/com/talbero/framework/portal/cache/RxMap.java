package com.talbero.framework.portal.cache;

import com.talbero.framework.portal.Tuple;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

import java.util.Map;

/**
 * Stand-in for the host platform's observable map: only what this module calls.
 * Each put publishes the pair (prior value, new value) to the update observable.
 */
public class RxMap<K, V> {

    private final String _name;
    private final Map<K, V> _map;
    private final Subject<Tuple<V, V>, Tuple<V, V>> _updates = new SerializedSubject<>(PublishSubject.<Tuple<V, V>>create());

    /** Creates a named map over the given backing map. */
    public RxMap(@NotNull final String inName, @NotNull final Map<K, V> inMap) {
        _name = inName;
        _map = inMap;
    }

    /** @return the value under the key, or null */
    @Nullable
    public V get(@NotNull final K inKey) {
        return _map.get(inKey);
    }

    /** Puts the value and publishes the update. @return the prior value, or null */
    @Nullable
    public V put(@NotNull final K inKey, @NotNull final V inValue) {
        V prior = _map.put(inKey, inValue);
        _updates.onNext(Tuple.create(prior, inValue));
        return prior;
    }

    /** @return whether a value is held under the key */
    public boolean containsKey(@NotNull final K inKey) {
        return _map.containsKey(inKey);
    }

    /** Removes all values. */
    public void clear() {
        _map.clear();
    }

    /** Ends the update observable and removes all values. */
    public void dispose() {
        _updates.onCompleted();
        _map.clear();
    }

    /** @return the observable of updates: pairs of prior value and new value */
    @NotNull
    public Observable<Tuple<V, V>> getUpdateObservable() {
        return _updates;
    }

    @Override
    public String toString() {
        return "RxMap[" + _name + ", " + _map.size() + " entries]";
    }
}
