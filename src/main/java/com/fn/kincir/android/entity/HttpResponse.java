package com.fn.kincir.android.entity;

import java.io.Serializable;

/**
 * Envelope of every API answer: the result and, for paged calls, the link of the next page.
 */
public class HttpResponse<T> {

	private T result;
	/**
	 * Null when the answer has no pagination, so check it before calling getNext.
	 */
	private Pagination pagination;

	public T getResult() {
		return result;
	}

	public Pagination getPagination() {
		return pagination;
	}

	/**
	 * next is the full URL of the next page; it is absent on the last page.
	 */
	public static class Pagination implements Serializable {
		private String next;

		public String getNext() {
			return next;
		}
	}
}
