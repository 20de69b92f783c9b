package com.selmero.fotainject;

/**
 * Finds the {@code <TargetClass>$$FotaInject} beside the target's class, creates it and lets it
 * inject the target.
 */
public class FotaInjector {

    @SuppressWarnings("unchecked")
    public static <T> FotaInject<T> inject(T target) {
        try {
            // Uses the binary name, so a nested target looks for Outer$Inner$$FotaInject. The
            // class is initialized and loaded with the target's own class loader.
            Class<?> injectClass = Class.forName(target.getClass().getName() + "$$FotaInject",
                    true, target.getClass().getClassLoader());
            FotaInject<T> fotaInject = (FotaInject<T>) injectClass.getDeclaredConstructor().newInstance();
            fotaInject.inject(target);
            return fotaInject;
        } catch (ReflectiveOperationException e) {
            // A missing helper or one without a no-argument constructor becomes an unchecked
            // exception; a null target throws a NullPointerException before this.
            throw new RuntimeException("no injector for " + target.getClass().getName(), e);
        }
    }
}
