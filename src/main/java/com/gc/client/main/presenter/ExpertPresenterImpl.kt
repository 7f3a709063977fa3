/*
 * Feeds an expert screen from ExpertModelImpl. On create it requests the department map and the
 * server detail and forwards each result to the view. Both callbacks do nothing once ON_DESTROY
 * has cleared the valid flag.
 */
package com.gc.client.main.presenter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.gc.client.main.contract.ExpertContract
import com.gc.client.main.model.ExpertModelImpl

class ExpertPresenterImpl(private val view: ExpertContract.ExpertView) : LifecycleObserver {

    private var valid = false
    private var model: ExpertModelImpl = ExpertModelImpl()

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        valid = true
        getDepartment()
        getServerDetail()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        valid = false
    }

    private fun getDepartment() {
        model.getDepartmentMap { data, error ->
            if (valid) {
                if (data != null) {
                    view.showDepartment(data)
                } else {
                    // A null data result requires a non-null error, because !! throws otherwise.
                    view.showToast(error!!)
                }
            }
        }
    }

    private fun getServerDetail() {
        model.getServerDetail("1") { data, error ->
            if (valid) {
                when {
                    // Here a failure without an error message shows nothing instead of throwing.
                    data == null -> {
                        error?.let {
                            view.showToast(it)
                        }
                    }
                    else -> view.showAdvantageView(data)
                }
            }
        }
    }

}
