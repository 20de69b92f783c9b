/*
 * Polls a caller-supplied condition on a fixed RxJava interval and stops at the first tick where
 * the condition holds or the timeout has been passed. Settings are made through the chained
 * setters after create(), then startTimer or startPolling runs one countdown with them. startTimer
 * returns at once and reports the outcome through a TimeoutCallback; startPolling reports nothing
 * and holds its caller until the run ends. Both derive elapsed time from the tick index rather
 * than a clock, so both limits are counted in whole intervals.
 */
package com.selmero.fota.utils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * 简单倒计时定时器
 *
 */

public class CountdownTimer {

    /**
     * At most one of the two is invoked per startTimer run: onComplete when the condition is met,
     * onTimeOut when time runs out first.
     */
    public interface TimeoutCallback {
        void onComplete();
        void onTimeOut();
    }

    /**
     * Polled once per tick once conditionAfterMillis has passed; returning true ends the run. With
     * no checker set, only the timeout can end it.
     */
    public interface ConditionChecker {
        boolean onConditionComplete();
    }

    private ConditionChecker conditionChecker;
    private long intervalMillis = 1000;
    private long timeoutMillis = 5000;
    private long conditionAfterMillis = 0;

    public CountdownTimer setConditionAfterMillis(final long conditionAfterMillis) {
        this.conditionAfterMillis = conditionAfterMillis;
        return this;
    }

    public static CountdownTimer create() {
        return new CountdownTimer();
    }

    public CountdownTimer setIntervalMillis(final long intervalMillis) {
        this.intervalMillis = intervalMillis;
        return this;
    }

    public CountdownTimer setTimeoutMillis(final long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        return this;
    }

    public CountdownTimer setConditionChecker(final ConditionChecker conditionChecker) {
        this.conditionChecker = conditionChecker;
        return this;
    }

    /**
     * mainThread picks where the callback runs: the Android main thread when true, otherwise an io
     * scheduler thread. Ticks and condition checks run on io either way.
     */
    public void startTimer(boolean mainThread, TimeoutCallback callback) {
        Observable.interval(this.intervalMillis, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(new Observer() {

                // Holds the subscription handle from onSubscribe so onNext can cancel the interval
                // once an outcome is decided.
                private Disposable[] disposables = new Disposable[1];

                @Override
                public void onSubscribe(final Disposable d) {
                    disposables[0] = d;
                }

                @Override
                public void onNext(final Object value) {
                    // Tick values start at 0 and the first arrives after one interval, so with
                    // intervalMillis 1000 tick 0 gives millis 1000. With timeoutMillis 5000 the
                    // timeout branch first fires at tick 5, millis 6000.
                    long millis = ((Long) value + 1) * intervalMillis;
                    //满足条件
                    if (millis > conditionAfterMillis
                        && conditionChecker != null
                        && conditionChecker.onConditionComplete()) {

                        // The callback is posted as a one-item stream on the chosen scheduler;
                        // disposing the interval afterwards stops further ticks.
                        Observable.just(Integer.valueOf(1))
                            .observeOn(mainThread ? AndroidSchedulers.mainThread() : Schedulers.io())
                            .doOnNext(integer -> callback.onComplete())
                            .subscribe();
                        disposables[0].dispose();
                        return;
                    }
                    //超时
                    if (millis > timeoutMillis) {
                        // Reached only when the condition did not end this tick, so a condition
                        // met on the same tick as the timeout counts as completion.
                        Observable.just(Integer.valueOf(1))
                            .observeOn(mainThread ? AndroidSchedulers.mainThread() : Schedulers.io())
                            .doOnNext(integer -> callback.onTimeOut())
                            .subscribe();
                        disposables[0].dispose();
                    }
                }

                @Override
                public void onError(final Throwable e) {
                    // Errors are only printed; no callback is invoked.
                    e.printStackTrace();
                }

                @Override
                public void onComplete() {
                }

            });
    }

    /**
     * Same condition and timeout rules as startTimer but with no callback; the first tick comes
     * without delay and the calling thread waits until either limit is met.
     */
    public void startPolling() {
        // Initial delay 0 makes tick 0 arrive at once, yet millis is still (value+1)*interval, so
        // the count runs one interval ahead. With the defaults the timeout passes at tick 5, about
        // 5000 ms after start.
        Observable.interval(0L, intervalMillis, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .blockingSubscribe(new Observer() {

                private Disposable[] disposables = new Disposable[1];

                @Override
                public void onSubscribe(final Disposable d) {
                    disposables[0] = d;
                }

                @Override
                public void onNext(final Object value) {
                    // blockingSubscribe delivers events on the thread that called startPolling, so
                    // the checker runs there.
                    long millis = ((Long) value + 1) * intervalMillis;
                    //满足条件
                    if (millis > conditionAfterMillis
                        && conditionChecker != null
                        && conditionChecker.onConditionComplete()) {

                        // Disposing the handle ends blockingSubscribe, which is what lets
                        // startPolling return.
                        disposables[0].dispose();
                        return;
                    }
                    //超时
                    if (millis > timeoutMillis) {
                        disposables[0].dispose();
                    }
                }

                @Override
                public void onError(final Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void onComplete() {
                }

            });
    }
}
