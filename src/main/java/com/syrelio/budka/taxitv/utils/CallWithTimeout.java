package com.syrelio.budka.taxitv.utils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Enqueues an OkHttp call and guarantees exactly one terminal callback. When the call's own
 * timeout passes without an answer, the call is cancelled and onFailure reports an
 * InterruptedIOException. Callbacks arrive on OkHttp's or the timer's thread.
 */
public class CallWithTimeout {

    private static final Timer timer = new Timer("CallWithTimeout", true);

    private final Call call;
    private final AtomicBoolean completed = new AtomicBoolean(false);

    public CallWithTimeout(Call call) {
        this.call = call;
    }

    public void enqueue(Callback callback) {
        long timeoutMillis = TimeUnit.NANOSECONDS.toMillis(call.timeout().timeoutNanos());
        TimerTask timeoutTask = null;
        if (timeoutMillis > 0) {
            timeoutTask = new TimerTask() {
                @Override
                public void run() {
                    if (completed.compareAndSet(false, true)) {
                        call.cancel();
                        callback.onFailure(call, new InterruptedIOException("timeout"));
                    }
                }
            };
            timer.schedule(timeoutTask, timeoutMillis);
        }
        final TimerTask task = timeoutTask;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                if (task != null) {
                    task.cancel();
                }
                if (completed.compareAndSet(false, true)) {
                    callback.onFailure(c, e);
                }
            }

            @Override
            public void onResponse(Call c, Response response) throws IOException {
                if (task != null) {
                    task.cancel();
                }
                if (completed.compareAndSet(false, true)) {
                    callback.onResponse(c, response);
                } else {
                    response.close();
                }
            }
        });
    }
}
