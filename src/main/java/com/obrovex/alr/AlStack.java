package com.obrovex.alr;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reading-position history of the open book. The history is a list of positions with a cursor
 * on the current one: paging moves the current entry (fixPosition), a jump adds a new entry
 * after it (gotoPosition), and back and forward move the cursor (gotoPrev, gotoNext). Beside it,
 * the page start each page was reached from is kept (savePrevPosition), so paging back returns
 * to the same page starts while the layout stays the same.
 */
public class AlStack {
	private static final int MAX_STACK = 64;

	/**
	 * current is -1 exactly when the list is empty; otherwise it indexes the current entry.
	 */
	private static final ArrayList<Integer> stack = new ArrayList<Integer>();
	private static int current = -1;

	private static final HashMap<Integer, Integer> prevPosition = new HashMap<Integer, Integer>();

	/**
	 * Drops the history and the stored page starts, for a new book.
	 */
	public static void clearStack() {
		stack.clear();
		current = -1;
		prevPosition.clear();
	}

	/**
	 * Drops the stored page starts, for a new layout (font, screen, margins).
	 */
	public static void clearPrevPosition() {
		prevPosition.clear();
	}

	public static boolean backwardEnable() {
		return current > 0;
	}

	/**
	 * The current entry moves to pos; the first call starts the history.
	 */
	public static void fixPosition(int pos) {
		if (current == -1) {
			stack.add(pos);
			current = 0;
		} else
			stack.set(current, pos);
	}

	/**
	 * A jump to pos: entries after the current one are dropped, and pos becomes the new current
	 * entry. The oldest entry goes when the history is full.
	 */
	public static void gotoPosition(int pos) {
		// Entries left behind by back steps are dropped, so gotoNext cannot return to them after a
		// jump.
		while (stack.size() > current + 1)
			stack.remove(stack.size() - 1);

		// A jump to the position already current adds no duplicate entry. The forward entries are
		// still dropped.
		if (current != -1 && stack.get(current) == pos)
			return;

		stack.add(pos);
		// The oldest entry is dropped before current is set, so current ends on the new last
		// entry. With 64 entries, a 65th leaves current at 63.
		if (stack.size() > MAX_STACK)
			stack.remove(0);
		current = stack.size() - 1;
	}

	/**
	 * Returns the position before the current entry and makes it current, or -1 at the start.
	 */
	public static int gotoPrev() {
		if (current <= 0)
			return -1;

		current--;
		return stack.get(current);
	}

	/**
	 * Returns the position after the current entry and makes it current, or -1 at the end.
	 */
	public static int gotoNext() {
		if (current == -1 || current >= stack.size() - 1)
			return -1;

		current++;
		return stack.get(current);
	}

	/**
	 * Remembers that the page starting at pos was reached forward from the page at prev.
	 */
	public static void savePrevPosition(int pos, int prev) {
		// A later save for the same page start overwrites the earlier one.
		prevPosition.put(pos, prev);
	}

	/**
	 * The page start that the page at pos was reached from, or -1 if not known.
	 */
	public static int getPrevPosition(int pos) {
		Integer prev = prevPosition.get(pos);
		return prev == null ? -1 : prev;
	}
}
