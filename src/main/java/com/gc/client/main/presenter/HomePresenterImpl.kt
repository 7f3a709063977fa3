/*
 * Requests the department map when the observed lifecycle owner reaches ON_CREATE. It passes the
 * result to the home view, or shows the model's error text as a toast when no departments come
 * back.
 */
package com.gc.client.main.presenter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.gc.client.main.contract.HomeContract
import com.gc.client.main.model.HomeModelImpl

/**
 * 首页Presenter
 */
@Suppress("DEPRECATION")
class HomePresenterImpl(private val view: HomeContract.HomeView)
    : LifecycleObserver {

    private var valid = false
    private var model = HomeModelImpl()

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        // This is set before the request, so a callback that arrives during creation is delivered;
        // ON_DESTROY clears it so late callbacks are dropped.
        valid = true
        //获取科室数据
        model.getDepartmentMap { departments, error ->
            if (valid) {
                departments?.let {
                    view.showDepartment(it)
                } ?: run {
                    view.showToast(error!!)
                }
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        valid = false
    }
}
