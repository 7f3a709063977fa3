package androidx.databinding

import android.view.View
import com.gc.client.R
import com.gc.client.databinding.LayoutMainActivityBinding

/**
 * Written by hand in place of the mapper that the data-binding compiler generates (it does not run
 * in this build): DataBindingUtil creates it and asks it for the binding of a layout.
 */
class DataBinderMapperImpl : DataBinderMapper() {
    override fun getDataBinder(component: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        if (layoutId == R.layout.layout_main_activity) LayoutMainActivityBinding(component, view) else null

    override fun getDataBinder(component: DataBindingComponent?, views: Array<out View>, layoutId: Int): ViewDataBinding? = null

    override fun getLayoutId(tag: String?): Int = 0

    override fun convertBrIdToString(localId: Int): String? = null
}
