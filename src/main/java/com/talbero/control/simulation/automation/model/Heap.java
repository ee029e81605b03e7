/*
 * Array-backed binary min-heap ordered by the supplied comparator: insert appends at the end and
 * bubbles the element up, and getRoot removes the lowest element, moves the last one into the root
 * slot and bubbles it down. Children of slot i sit at 2i+1 and 2i+2, and only the first _size
 * slots hold live elements. Storage starts at 1024 slots and grows through resize when an insert
 * overflows. Duplicates are kept.
 */
package com.talbero.control.simulation.automation.model;

import java.util.Comparator;

public class Heap<T> {

    public Heap(Comparator<T> inComparator) {
        _comparator = inComparator;
    }

    /**
     * Requires inNewCapacity to be at least the current array length, because every old slot is
     * copied. The increment becomes the new capacity, so growth doubles: 1024 grows to 2048, then
     * to 4096.
     */
    public void resize(int inNewCapacity) {
        Object[] temp = new Object[inNewCapacity];
        System.arraycopy(_heap, 0, temp, 0, _heap.length);
        _heap = temp;
        _capacity = inNewCapacity;
        _increment = _capacity;
    }

    public void clear() {
        for (int i=0; i<_size; i++) {
            _heap[i] = null;
        }
        _size = 0;
    }

    public boolean insert(T inT) {
        // The size is bumped before the capacity check, so the 1025th insert into 1024 slots
        // triggers the resize.
        _size++;
        if (_size > _capacity) {
            resize(_heap.length + _increment);
        }
        _heap[_size-1] = inT;

        if (_size > 1) {
            bubbleUp(_size-1);
        }
        return true;
    }

    /**
     * Removes and returns the element that compares lowest, or null when empty. With a single
     * element the heap becomes empty, and bubbleDown finds no children.
     */
    public T getRoot() {
        if (_size == 0) {
            return null;
        }
        //noinspection unchecked
        T root = (T) _heap[0];
        _heap[0] = _heap[_size-1];
        _size--;
        bubbleDown(0);
        return root;
    }

    public Comparator<T> getComparator() {
        return _comparator;
    }

    private void bubbleUp(int inChildIndex) {
        //noinspection unchecked
        T child = (T) _heap[inChildIndex];

        int parentIndex = findParent(inChildIndex);
        //noinspection unchecked
        T parent = (T) _heap[parentIndex];

        Comparator<T> comparator = getComparator();
        // while we haven't reached root, and parentVal is greater than
        // currentVal, keep moving the current one up
        while (comparator.compare(parent, child) >= 1) {
            swap(parentIndex, inChildIndex);
            inChildIndex = parentIndex;
            parentIndex = findParent(parentIndex);

            //noinspection unchecked
            child = (T) _heap[inChildIndex];
            //noinspection unchecked
            parent = (T) _heap[parentIndex];
        }
    }

    public void bubbleDown(int inParent) {

        int current = inParent;
        Comparator<T> comparator = getComparator();

        int leftChild;
        while ((leftChild = findLeftChild(current)) >= 0) {
            int rightChild = findRightChild(current);
            int child;
            if (rightChild < 0) {
                child = leftChild;
                if (comparator.compare((T) _heap[current], (T) _heap[child]) >= 1) {
                    swap(current, child);
                    current = child;
                } else {
                    break;
                }
            } else {
                child = leftChild;
                // The right child is chosen only when it is strictly smaller, so ties go left.
                if (comparator.compare((T) _heap[leftChild], (T) _heap[rightChild]) >= 1) {
                    child = rightChild;
                }
                if (comparator.compare((T) _heap[current], (T) _heap[child]) >= 1) {
                    swap(current, child);
                    current = child;
                } else {
                    break;
                }
            }
        }
    }

    private void swap(int inParent, int inChild) {
        //noinspection unchecked
        T temp = (T) _heap[inParent];
        _heap[inParent] = _heap[inChild];
        _heap[inChild] = temp;
    }

    private static int findParent(int inChildIndex) {
        return (inChildIndex - 1) / 2;
    }

    private int findLeftChild(int inParentIndex) {
        int childIndex = inParentIndex * 2 + 1;
        if (childIndex >= _size) {
            return -1;
        }
        return childIndex;
    }

    private int findRightChild(int inParentIndex) {
        int childIndex = inParentIndex * 2 + 2;
        if (childIndex >= _size) {
            return -1;
        }
        return childIndex;
    }

    private int _capacity = 1024;
    private Object[] _heap = new Object[_capacity];
    private int _increment = 1024;
    private int _size;
    private Comparator<T> _comparator;
}
