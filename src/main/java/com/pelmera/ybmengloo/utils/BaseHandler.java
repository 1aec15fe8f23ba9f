package com.pelmera.ybmengloo.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A Handler on the main looper that hands each message to its owner, so a message sent from a
 * worker thread is handled on the main thread.
 */
public class BaseHandler extends Handler {
	private IOnHandlerMessage owner;

	public BaseHandler(IOnHandlerMessage owner) {
		super(Looper.getMainLooper());
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		owner.handleMessage(msg);
	}
}
