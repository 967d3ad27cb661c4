/*
 * Receives OnlineIdTask's result on the main thread, where -1 means failure.
 */
package com.Evmerel.EvmerelChoreo;

interface OnlineIdRequestCompleted {
	void onOnlineIdRequestCompleted(int onlineId);
}
