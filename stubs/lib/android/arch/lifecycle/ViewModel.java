package android.arch.lifecycle;

/**
 * Stand-in for the ViewModel of Android Architecture Components (android.arch.lifecycle:viewmodel),
 * which the package registry does not serve: only the members the app calls.
 */
public abstract class ViewModel {
    protected void onCleared() {
    }
}
