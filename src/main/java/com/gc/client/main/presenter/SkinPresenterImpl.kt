/*
 * Loads skin service detail content and an accompanying video URL for the skin view as soon as the
 * observed owner is created. ON_CREATE sets valid before calling getServerDetail, and ON_DESTROY
 * clears it, so a response that arrives late is ignored.
 */
package com.gc.client.main.presenter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.gc.client.main.contract.SkinContract
import com.gc.client.main.model.SkinModelImpl

/**
 * 皮肤服务
 */
@Suppress("DEPRECATION")
class SkinPresenterImpl(private val view: SkinContract.SkinView)
    : LifecycleObserver {

    private var valid = false

    private var model = SkinModelImpl()

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        this.valid = true
        getServerDetail()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        this.valid = false
    }

    /**
     * 获取皮肤详情数据
     */
    private fun getServerDetail() {
        // Asks for the detail with the fixed id "3". A null content shows the error if there is
        // one, and videoUrl is handed to showContent exactly as received.
        model.getServerDetail("3") { content, videoUrl, error ->
            if (valid) {
                if (content == null) {
                    error?.let {
                        view.showToast(it)
                    }
                } else {
                    view.showContent(content, videoUrl)
                }
            }
        }
    }
}
