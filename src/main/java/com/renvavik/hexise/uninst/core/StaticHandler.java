/*
 * Holds its MessageHandler only weakly, so queued messages don't keep it reachable; once it is
 * collected, messages are silently dropped.
 */
package com.renvavik.hexise.uninst.core;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A {@link android.os.Handler} that forwards messages to a weakly referenced {@link MessageHandler}.
 */
public class StaticHandler extends Handler {

    public interface MessageHandler {

        void handleMessage(Message msg);

    }

    private final WeakReference<MessageHandler> mMsgHandler;

    public StaticHandler(MessageHandler handler) {
        mMsgHandler = new WeakReference<MessageHandler>(handler);
    }

    @Override
    public void handleMessage(final Message msg) {
        // Reads the reference once so the null check and the call use the same object.
        MessageHandler handler = mMsgHandler.get();
        if (handler != null) {
            handler.handleMessage(msg);
        }
    }

}
