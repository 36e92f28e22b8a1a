/*
 * One page of results with the totals needed to show next and previous links.
 */
package com.selsatec.web.util;

import java.util.List;

/**
 * 分页结果，index从0开始
 */
public class Page<T> {
	int index, size;
	long count;
	List<T> result;

	public Page(int index, int size, long count, List<T> result) {
		this.index = index;
		this.size = size;
		this.count = count;
		this.result = result;
	}

	public int getIndex() {
		return index;
	}

	public int getSize() {
		return size;
	}

	public long getCount() {
		return count;
	}

	public List<T> getResult() {
		return result;
	}

	public boolean isNext() {
		// Widened to long before multiplying; index 1, size 2, count 5 gives 4 < 5, so there is a
		// next page.
		return (long) (index + 1) * size < count;
	}

	public boolean isPrev() {
		return index > 0;
	}
}
