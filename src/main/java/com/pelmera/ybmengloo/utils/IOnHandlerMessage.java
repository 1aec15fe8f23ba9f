package com.pelmera.ybmengloo.utils;

import android.os.Message;

/**
 * Owner of a BaseHandler: receives each message the handler gets.
 */
public interface IOnHandlerMessage {
	void handleMessage(Message msg);
}
