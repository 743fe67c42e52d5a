/*
 * Response body type for ServerService.getComment; it declares no fields, so Gson fills nothing.
 */
package com.fn.kincir.android.entity;

public class GetComment {
	
	public static class Response {

	}
}
