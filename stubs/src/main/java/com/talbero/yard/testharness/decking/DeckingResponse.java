package com.talbero.yard.testharness.decking;

import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.decking.StackInfo;
import com.talbero.yard.business.stow2.validator.IYardStowRequest;
import com.talbero.yard.deckingengine.model.DeckingContainer;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's test response of the decker: only what this module calls. It keeps what it is built with. */
public class DeckingResponse {

    private final ChosenSlot _chosenSlot;
    private final List<StackInfo> _stackInfo;
    private final List<DeckingContainer> _deckingContainers;
    private final StowRequests _stowValidator;

    /**
     * @param inChosenSlot the slot chosen, or null if none was
     * @param inStackInfo the stacks considered
     * @param inDeckingContainers the containers decked
     * @param inStowRequests the stow requests checked, in order
     */
    public DeckingResponse(final ChosenSlot inChosenSlot, final List<StackInfo> inStackInfo, final List<DeckingContainer> inDeckingContainers,
                           final List<IYardStowRequest> inStowRequests) {
        _chosenSlot = inChosenSlot;
        _stackInfo = inStackInfo == null ? new ArrayList<>() : new ArrayList<>(inStackInfo);
        _deckingContainers = inDeckingContainers == null ? new ArrayList<>() : new ArrayList<>(inDeckingContainers);
        _stowValidator = new StowRequests(inStowRequests);
    }

    /**
     * @return this response
     * @throws AssertionError if no slot was chosen
     */
    public DeckingResponse assertSuccess() {
        if (_chosenSlot == null) {
            throw new AssertionError("the decker chose no slot");
        }
        return this;
    }

    /**
     * @return this response
     * @throws AssertionError if a slot was chosen
     */
    public DeckingResponse assertFailToDeck() {
        if (_chosenSlot != null) {
            throw new AssertionError("the decker chose a slot: " + _chosenSlot);
        }
        return this;
    }

    /** @return the slot chosen, or null */
    public ChosenSlot getChosenSlot() {
        return _chosenSlot;
    }

    /** @return the stacks considered */
    public List<StackInfo> getStackInfo() {
        return new ArrayList<>(_stackInfo);
    }

    /** @return the containers decked */
    public List<DeckingContainer> getDeckingContainers() {
        return new ArrayList<>(_deckingContainers);
    }

    /** @return the stow requests the decker had checked */
    public StowRequests getStowValidator() {
        return _stowValidator;
    }

    /** The stow requests the decker had checked, in order. */
    public static class StowRequests {

        private final List<IYardStowRequest> _requests;

        /**
         * @param inRequests the requests
         */
        public StowRequests(final List<IYardStowRequest> inRequests) {
            _requests = inRequests == null ? new ArrayList<>() : new ArrayList<>(inRequests);
        }

        /** @return the requests, in order */
        public List<IYardStowRequest> getPreviousRequests() {
            return new ArrayList<>(_requests);
        }
    }
}
