/*
 * Wraps a list of CheDispatchDataHolder entries. The constructor and setter that take a list keep
 * the caller's list itself, so later adds change that list. If that list is null,
 * addCheDispatchDataHolder throws NullPointerException.
 */
package com.talbero.control.portal.dispatch;

import java.util.ArrayList;
import java.util.List;

public class CheDispatchDataHolderCollection {
    private List<CheDispatchDataHolder> _cheDispatchDataHolderList = new ArrayList<CheDispatchDataHolder>();

    public CheDispatchDataHolderCollection() {
    }

    public CheDispatchDataHolderCollection(List<CheDispatchDataHolder> inCheDispatchDataHolderList) {
        _cheDispatchDataHolderList = inCheDispatchDataHolderList;
    }

    public List<CheDispatchDataHolder> getCheDispatchDataHolderList() {
        return _cheDispatchDataHolderList;
    }

    public void addCheDispatchDataHolder(CheDispatchDataHolder inCheDispatchDataHolder) {
        _cheDispatchDataHolderList.add(inCheDispatchDataHolder);
    }

    public void setCheDispatchDataHolderList(List<CheDispatchDataHolder> inCheDispatchDataHolderList) {
        _cheDispatchDataHolderList = inCheDispatchDataHolderList;
    }
}
