package android.databinding;

/**
 * The app's binding component. Data binding's compiler generates it per app; this build does not run
 * that compiler, and the app's bindings use no binding adapters that need instances, so it is empty.
 */
public interface DataBindingComponent {
}
