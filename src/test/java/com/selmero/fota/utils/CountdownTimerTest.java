/*
 * Runs CountdownTimer with a 10 ms interval and a 50 ms timeout. A latch waits for onComplete or
 * onTimeOut, and the test reads which one fired. A condition that always holds ends as complete;
 * one that never holds ends as a timeout.
 */
package com.selmero.fota.utils;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class CountdownTimerTest {

    private String run(CountdownTimer.ConditionChecker checker) throws InterruptedException {
        AtomicReference<String> outcome = new AtomicReference<>();
        // Released by either callback, so run() returns as soon as the timer ends either way.
        CountDownLatch done = new CountDownLatch(1);
        CountdownTimer.create().setIntervalMillis(10).setTimeoutMillis(50).setConditionChecker(checker)
                .startTimer(false, new CountdownTimer.TimeoutCallback() {
                    @Override
                    public void onComplete() {
                        outcome.set("complete");
                        done.countDown();
                    }

                    @Override
                    public void onTimeOut() {
                        outcome.set("timeout");
                        done.countDown();
                    }
                });
        // The wait result is ignored; if neither callback fires within 5 s, outcome stays null and
        // the assertion fails.
        done.await(5, TimeUnit.SECONDS);
        return outcome.get();
    }

    @Test
    public void endsAsCompleteWhenTheConditionHoldsElseAsTimedOut() throws InterruptedException {
        // Each call builds a fresh timer, so the two runs share no state.
        assertEquals("complete", run(() -> true));
        assertEquals("timeout", run(() -> false));
    }
}
