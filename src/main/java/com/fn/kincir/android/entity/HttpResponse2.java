package com.fn.kincir.android.entity;

/**
 * Envelope of the coolbox answer; its result is a bare list.
 */
public class HttpResponse2<T> {

	private T result;
	/**
	 * Shares HttpResponse.Pagination, so next links are read the same way for both envelopes.
	 */
	private HttpResponse.Pagination pagination;

	public T getResult() {
		return result;
	}

	public HttpResponse.Pagination getPagination() {
		return pagination;
	}
}
