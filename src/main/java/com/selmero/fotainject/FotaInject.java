package com.selmero.fotainject;

/**
 * Fills the {@code @Inject} fields of a target and clears them again. Each target class has a
 * hand-written {@code <TargetClass>$$FotaInject} beside it.
 */
public interface FotaInject<T> {

    /**
     * Called once by FotaInjector, right after the no-argument constructor.
     */
    void inject(T target);

    /**
     * Clears what inject filled in.
     */
    void unInject();
}
