/*
 * Progress callback taking a total, a current amount and a completion flag.
 */
package com.belvinor.flying.http.handler;

public interface EntityCallBack {

	public void callBack(long total, long current, boolean isDone);
}
