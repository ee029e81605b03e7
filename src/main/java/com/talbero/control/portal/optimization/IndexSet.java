package com.talbero.control.portal.optimization;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A container of objects implementing <CODE>IIndexableObject</CODE> used to allow quick accessing elements by index,
 * primary key (gkey) and name key. This class in not thread safe.
 *
 */
public class IndexSet<T extends IIndexableObject> implements Iterable<T>, Serializable {

    public IndexSet() {
        // Default base is 0, so no padding is added.
        this(0);
    }

    public IndexSet(final int inBaseIndex) {
        // The element class is IIndexableObject, so the class check in add accepts any element.
        this(IIndexableObject.class, inBaseIndex);
    }

    public IndexSet(final int inBaseIndex, final String inName) {
        this(inBaseIndex);
        _name = inName;
    }


    /**
     * The backing list is filled with nulls up to the supplied base index. Added elements are checked against
     * the supplied element class. Neither the backing list nor this class is synchronized.
     */
    public IndexSet(final int inBaseIndex, final Class<T> inElementClass) {
        this(inElementClass, inBaseIndex);
    }

    private IndexSet(final Class inElementClass, final int inBaseIndex) {
        _baseIndex = inBaseIndex;
        _list = new ArrayList<T>();
        _listUnmodifiable = Collections.unmodifiableList(_list);
        _map = new HashMap<Serializable, T>();
        // Positions below the base hold null, so an element's list position always equals its
        // getIndex. Example: base 1 gives [null, a, b]; a has index 1 and zero-based index 0.
        while(_list.size() < inBaseIndex) {
            _list.add(null);
        }
        _elementClass = inElementClass;
    }

    public int getBaseIndex() {
        return _baseIndex;
    }

    /**
     * Changes the base index in place and re-indexes all stored elements accordingly.
     */
    public void setBaseIndex(final int inBaseIndex) {
        if(_baseIndex != inBaseIndex) {
            // Copy first, because getCollection is a view over _list and clear would empty it.
            final List<T> copy = new ArrayList<T>(getCollection());
            _list.clear();
            _baseIndex = inBaseIndex;
            while(_list.size() < _baseIndex) {
                _list.add(null);
            }
            _list.addAll(copy);
            // Example: changing base 0 to 1 turns [a, b] into [null, a, b]; a gets index 1 and b
            // gets index 2.
            int relativeIndex = _baseIndex;
            for(final T t: copy) {
                t.setIndex(relativeIndex++, _baseIndex);
            }
        }
    }

    public boolean containsReference(final Object inReference) {
        if(inReference instanceof IIndexableObject) {
            // Quick check by gkey; comparison is by reference, never equals.
            final IIndexableObject storedRef = getByKey(((IIndexableObject) inReference).getGkey());
            if(inReference == storedRef) {
                return true;
            }
        }
        // Falls back to an identity scan over every stored element.
        for(final T t: _map.values()) {
            if(t == inReference) {
                return true;
            }
        }
        return false;
    }

    public int nextIndex() {
        // Counts the padding, so base 1 with two elements gives 3.
        return _list.size();
    }

    public void addAll(@NotNull final Collection<? extends T> inCollection) {
        for(T t: inCollection) {
            add(t);
        }
    }

    public boolean removeByGkey(final Serializable inGkey) {
        final T toRemove = _map.get(inGkey);
        if(toRemove != null) {
            // The stored index doubles as the list position because of the padding.
            final int index = toRemove.getIndex();
            _list.remove(index);
            // Later elements shift down one slot. Example: with base 1, removing a from [null, a,
            // b, c] gives b index 1 and c index 2.
            reindex(index);
            _map.remove(inGkey);
            return true;
        }
        return false;
    }

    public boolean remove(final T inObject) {
        return removeByGkey(inObject.getGkey());
    }

    /**
     * Clears the indexed collection, necessarily removing all objects tha are stored in it.
     * Note that base index is not necessarily 0, so some extra memory may be consumed.
     */
    public void clear() {
        // Only elements are removed; the padding stays, so the base still holds.
        _list.subList(_baseIndex, _list.size()).clear();
        _map.clear();
    }

    private void reindex(final int inStartPosition) {
        final ListIterator<T> it = _list.listIterator(inStartPosition);
        while (it.hasNext()) {
            // The index comes from the list position, so padding keeps it equal to the stored
            // index.
            final int myIndex = it.nextIndex();
            final T myObj = it.next();
            myObj.setIndex(myIndex, _baseIndex);
        }
    }

    public void add(@NotNull final T inObject) {
        // The duplicate check runs before anything changes, so a rejected object keeps its old
        // index.
        if (_map.containsKey(inObject.getGkey())) {
            throw new IllegalArgumentException("objects must have unique primary keys, found duplicate: " + inObject.getGkey() +
                    " " + createErrorString(inObject));
        }
        // The class check comes before setIndex, so an object of the wrong class throws
        // ClassCastException and is left untouched.
        _elementClass.cast(inObject); //if not of proper class throws an exception
        // The index is set before appending, so it equals the position the object is about to
        // take.
        inObject.setIndex(nextIndex(), _baseIndex);
        _list.add(inObject);
        _map.put(inObject.getGkey(), inObject);
    }

    @NotNull
    public T getByIndex(final int inIndex) {
        T myObject = _list.get(inIndex);
        // Positions below the base hold padding, so asking for them throws instead of returning
        // null. Positions past the end throw from the list itself.
        if (myObject == null) {
            throw new IndexOutOfBoundsException(
                    "cannot access index " + inIndex + " (the base for this collection is " + _baseIndex + ")");
        }
        return myObject;
    }

    @Nullable
    public T getByKey(@NotNull final Serializable inPrimaryKey) {
        return _map.get(inPrimaryKey);
    }

    public boolean containsKey(@NotNull final Serializable inPrimaryKey) {
        return _map.containsKey(inPrimaryKey);
    }

    @Nullable
    public T findByNameKey(final String inNameKey) {
        // Linear scan; returns the first match in index order.
        for (final T t: this) {
            if (t.getNameKey().equals(inNameKey)) {
                return t;
            }
        }
        return null;
    }

    /**
     * @param inClass
     * @return all elements that are instances of a given class
     * @param <P> special inClass parameter to infer return type
     */
    @NotNull
    public <P extends T> Collection<P> getByClass(@NotNull final Class<P> inClass) {
        final List<P> myList = new LinkedList<P>();
        for (final T t: this) {
            if(inClass.isInstance(t)) {
                myList.add(inClass.cast(t));
            }
        }
        return myList;
    }

    public int size() {
        // Counts map entries, so padding is never counted.
        return _map.size();
    }

    /**
     * Since this class is not synchronized, neither is the iterator, but a simple check will be performed 
     * to detect modifications made outside of the iterator.
     *
     * This implementation of the iterator supports removal, but altering the underlying container is not safe,
     * i.e. the results may be incomplete. In order to solve this problem, either a synchronized collection must
     * be created in the consumer, or a list of objects must be accumulated first, then objects should be removed
     * outside of the iterator.
     */
    @Override
    public Iterator<T> iterator() {
        // Iteration starts past the padding.
        return new InnerIterator(_list.listIterator(_baseIndex));
    }

    private class InnerIterator implements Iterator<T> {

        private InnerIterator(final Iterator<T> inBacking) {
            _backing = inBacking;
            //expect to obtain the same element count after every call on the iterator, otherwise an exception is thrown
            _expectedSize = size();
        }

        private void checkForModification() {
            // Only the element count is compared; changes that leave the count equal pass this
            // check.
            if (_expectedSize != size()) {
                throw new ConcurrentModificationException();
            }
        }

        @Override
        public boolean hasNext() {
            checkForModification();
            return _backing.hasNext();
        }

        @Override
        public T next() {
            checkForModification();
            _lastReturned = _backing.next();
            return _lastReturned;
        }

        @Override
        public void remove() {
            // The list entry goes first. The map entry follows, then reindexing starts from the
            // removed element's old index, which it still reports.
            _backing.remove();
            // remove() does not check for modification
            _map.remove(_lastReturned.getGkey());
            reindex(_lastReturned.getIndex());
            // Keeps the count check passing after this iterator's own removal.
            --_expectedSize; //compensate for removal
            _lastReturned = null;
        }

        private final Iterator<T> _backing;

        private T _lastReturned;

        private int _expectedSize;
    }

    public Collection<T> getCollection() {
        // Read-only view that excludes padding and reflects later changes.
        return _listUnmodifiable.subList(_baseIndex, _list.size());
    }

    private static String createErrorString(final IIndexableObject inObject) {
        return "[" + inObject.getClass().getSimpleName() + " primary key: "
                + inObject.getGkey() + " readable key: " + inObject.getNameKey() + " index: " + inObject.getIndex() + "]";
    }

    @Nullable
    public String getName() {
        return _name;
    }

    public void setName(@NotNull final String inName) {
        _name = inName;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Base index. The index of the first element of this collection, by default 0.
     */
    private int _baseIndex;

    private final Class _elementClass;

    private final List<T> _list;

    private final List<T> _listUnmodifiable;

    private final Map<Serializable, T> _map;

    private String _name;

}
