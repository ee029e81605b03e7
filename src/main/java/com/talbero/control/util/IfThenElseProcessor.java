package com.talbero.control.util;

import com.google.common.base.Preconditions;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Processes nested if-then-elseif-else-endif constructs, in which inner evaluations are usually only visible when
 * all the enclosing blocks are all processed.
 */
public class IfThenElseProcessor {

 	/**
 	 * One state per open if block. The innermost block sits on top of the stack.
 	 */
 	private enum IfState {
		// if-then block was never true.
		NEVER_SEEN_TRUE,
		// if-then-(.elseif*)-.else cycle currently in a true state for the last corresponding if,elseif,else block.
		CURRENTLY_TRUE,
		// an earlier branch of the if-then block was true.
		PREVIOUSLY_TRUE
	}

	public void ifOp(final boolean inIfState) {
		// Each if pushes a new nesting level, and the matching endif pops it.
		_ifStates.push(inIfState ? IfState.CURRENTLY_TRUE : IfState.NEVER_SEEN_TRUE);
	}

	public void elseifOp(final boolean inIfState) {
		assertOpenIfBlock();
		final IfState currentIfState = _ifStates.pop();
		final IfState nextIfState;
		// Only a block whose earlier branches were all false can become true. Once any branch has
		// been true, every later elseif or else becomes PREVIOUSLY_TRUE whatever its condition.
		if (currentIfState == IfState.NEVER_SEEN_TRUE) {
			nextIfState = inIfState ? IfState.CURRENTLY_TRUE : IfState.NEVER_SEEN_TRUE;
		} else {
			nextIfState = IfState.PREVIOUSLY_TRUE;
		}
		_ifStates.push(nextIfState);
	}

	public void elseOp() {
		// An else is an elseif with a true condition, so it is taken only when no earlier branch
		// was.
		this.elseifOp(true);
	}

	public void endifOp() {
		assertOpenIfBlock();
		_ifStates.pop();
	}

	/**
	 *
	 * @return current if nesting level, 0 outside any if block.
	 */
	public int getLevel() {
		return _ifStates.size();
	}

	@Override
	public String toString() {
		return String.format("_ifStates(%s)", _ifStates);
	}

	/**
	 * All if-then-elseif*-else? and nested if blocks are currently evaluating to a TRUE state.
	 * @return Indication if all if blocks are currently in a true state.
	 */
	public boolean isTrueState() {
		// Every enclosing level must be CURRENTLY_TRUE. With an empty stack the result is true, so
		// top-level text is always processed.
		for (IfState ifState : _ifStates) {
			if (ifState != IfState.CURRENTLY_TRUE) {
				return false;
			}
		}
		return true;
	}

	private void assertOpenIfBlock() {
		// Throws IllegalStateException for elseif, else or endif when no if is open.
		Preconditions.checkState(!_ifStates.isEmpty(), "missing corresponding 'if' operation");
	}

	/**
	 * 16 is only the initial capacity; the deque grows for deeper nesting.
	 */
	private final Deque<IfState> _ifStates = new ArrayDeque<>(16);
}
