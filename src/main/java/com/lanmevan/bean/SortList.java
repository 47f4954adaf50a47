/*
 * ArrayList whose move re-places a buddy in sorted order: it removes the buddy, then inserts it
 * before the first element the current comparator ranks equal or greater, else appends it.
 */
package com.lanmevan.bean;

import com.lanmevan.util.Comparators;

import java.util.ArrayList;
import java.util.Comparator;

public class SortList<T> extends ArrayList<T> {
	private static final long serialVersionUID = 8569538623196404761L;

	public synchronized boolean move(QQBuddy bd) {
		Comparator comp = Comparators.getComparator();
		remove(bd);
		int size = size();
		for (int i = 0; i < size; i++) {
			int r = comp.compare(bd, get(i));
			if (r <= 0) {
				add(i, (T)bd);
				return true;
			}
		}
		add((T) bd);
		return true;
	}
}
