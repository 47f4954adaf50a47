/*
 * Supplies a raw Comparator that sorts QQBuddy objects by ascending Utils.getStatusOrder of their
 * status. Any other first argument prints an error and returns 1.
 */
package com.lanmevan.util;

import com.lanmevan.bean.QQBuddy;

import java.util.Comparator;

/**
 * 比较器
 */
public class Comparators {
	public static Comparator getComparator() {
		return new Comparator() {
			@Override
			public int compare(Object obj1, Object obj2) {
				int iCompare;
				if(obj1 instanceof QQBuddy) {
					iCompare = compare((QQBuddy) obj1, (QQBuddy) obj2);
				}
				else {
					System.err.println("\u672a\u627e\u5230\u5408\u9002\u7684\u6bd4\u8f83\u5668");
					iCompare = 1; // 默认出错情况下，后面一个排在前面
				}
				return iCompare;
			}
			/**
			 * 好友比较，根据在线状态来比较
			 */
			public int compare(QQBuddy buddy1, QQBuddy buddy2) {
				// Lower order values sort first: orders 0 and 2 give -2, placing buddy1 ahead.
				return Utils.getStatusOrder(buddy1.getStatus()) - Utils.getStatusOrder(buddy2.getStatus());
			}
		};
	}
}
