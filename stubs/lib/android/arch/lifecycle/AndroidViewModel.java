package android.arch.lifecycle;

import android.app.Application;

/**
 * Stand-in for the AndroidViewModel of Android Architecture Components (android.arch.lifecycle:viewmodel),
 * which the package registry does not serve: a ViewModel that holds the Application.
 */
public class AndroidViewModel extends ViewModel {
    private final Application application;

    public AndroidViewModel(Application application) {
        this.application = application;
    }

    @SuppressWarnings("unchecked")
    public <T extends Application> T getApplication() {
        return (T) application;
    }
}
