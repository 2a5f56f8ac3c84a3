/*
 * Holds a context, label, url, token, retry limit and timeout length given at construction, and
 * owns a Handler that calls onTimeout for messages carrying its private what code. cancel removes
 * any pending messages with that code.
 */
package com.raltetra.bible;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class TimeoutHandler {
    private final int messageWhat = 1654331;
    private TimeoutListener listener;
    private Handler handler;

    {
        // A Handler built with no arguments binds to the looper of the constructing thread, so
        // this object must be created on a thread that has a Looper.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Messages with any other what code get the default Handler handling.
                if (msg.what != messageWhat)
                    super.handleMessage(msg);
                else
                    onTimeout();
            }
        };
    }

    private Context context;
    private int attemptCount = 0;
    private int maxAttempts = 2;
    private int maxRetries = 2;
    /**
     * The constructor replaces this 1,500,000 ms default with the caller's value.
     */
    private long timeoutMillis = 1500000;
    private int retryIndex = 0;
    private long startTime = 0;
    private String label;
    private String url;
    private String token;
    TimeoutHandler(Context context, String label, String url, String token, int maxRetries, long timeoutMillis) {
        super();
        this.context = context;
        this.label = label;
        this.url = url;
        this.token = token;
        this.maxRetries = maxRetries;
        this.timeoutMillis = timeoutMillis;
    }
    /**
     * Only messages with messageWhat are removed, so other messages on the same handler are not
     * affected.
     */
    public void cancel() {
        handler.removeMessages(messageWhat);
    }
    public void start() {
    }
    private void onTimeout() {
    }
    public void setListener(TimeoutListener l) {
        listener = l;
    }
    public interface TimeoutListener {
    }
}
