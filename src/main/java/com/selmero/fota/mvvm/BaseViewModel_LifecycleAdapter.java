/*
 * Routes lifecycle events to a BaseViewModel's hooks: ON_CREATE to onStart, and ON_RESUME, ON_STOP
 * and ON_DESTROY to the methods of the same name; other events do nothing.
 */
package com.selmero.fota.mvvm;

import android.arch.lifecycle.GeneratedAdapter;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MethodCallsLogger;

public class BaseViewModel_LifecycleAdapter implements GeneratedAdapter {

    final BaseViewModel mReceiver;

    BaseViewModel_LifecycleAdapter(BaseViewModel receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(@SuppressWarnings("null") LifecycleOwner owner, Lifecycle.Event event,
                            boolean onAny, @SuppressWarnings("null") MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // BaseViewModel has no ON_ANY hook, so the any-event pass does nothing.
        if (onAny) {
            return;
        }

        if (event == Lifecycle.Event.ON_CREATE) {
            // With a logger present, the hook runs only when approveCall agrees; without one, it
            // always runs.
            if (!hasLogger || logger.approveCall("onStart", 1)) {
                mReceiver.onStart();
            }
            // Each event maps to one hook, so return right after it.
            return;
        }


        if (event == Lifecycle.Event.ON_DESTROY) {
            if (!hasLogger || logger.approveCall("onDestroy", 1)) {
                mReceiver.onDestroy();
            }
            return;
        }

        if (event == Lifecycle.Event.ON_RESUME) {
            if (!hasLogger || logger.approveCall("onResume", 1)) {
                mReceiver.onResume();
            }
            return;
        }

        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onStop", 1)) {
                mReceiver.onStop();
            }
            return;
        }
    }
}
