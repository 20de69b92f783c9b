package android.databinding;

/**
 * The app's binder mapper. Data binding's compiler generates it per app; this build does not run
 * that compiler. ViewDataBinding reads only TARGET_MIN_SDK (the app's minSdkVersion) when it
 * loads; the bindings are created by their constructors, not through DataBindingUtil.
 */
class DataBinderMapper {
    /**
     * A compile-time constant, so classes compiled against it inline the value 21; rebuild them
     * after changing it.
     */
    final static int TARGET_MIN_SDK = 21;
}
