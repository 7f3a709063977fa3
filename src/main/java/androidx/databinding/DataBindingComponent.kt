package androidx.databinding

/**
 * Written by hand: the data-binding compiler, which normally generates this interface, does not run
 * in this build. The runtime names it in its signatures; the app has no binding adapters.
 */
interface DataBindingComponent
