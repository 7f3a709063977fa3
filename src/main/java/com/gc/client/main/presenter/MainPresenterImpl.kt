/*
 * Fetches departments and a companion map from the model on ON_CREATE and shows both on the main
 * view. The valid flag is set on create and cleared on destroy, so callbacks that arrive after the
 * owner is gone are ignored.
 */
package com.gc.client.main.presenter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.gc.client.main.contract.MainContract
import com.gc.client.main.model.MainModelImpl

/**
 * Main Presenter
 */
@Suppress("DEPRECATION")
class MainPresenterImpl(private val view: MainContract.MainView)
    : LifecycleObserver {

    private var valid = false

    private var model = MainModelImpl()

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        this.valid = true
        model.getDepartmentMap { departments, map ->
            if (valid) {
                // Both values are required; if either one is null, a fixed failure toast is shown
                // instead of partial data.
                if (departments == null || map == null) {
                    view.showToast("获取数据失败")
                    return@getDepartmentMap
                }
                view.showDepartment(departments, map)
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        this.valid = false
    }
}
