/*
 * Runs keyword searches through the model and shows the results, or an error toast, on the search
 * view. Creation starts no request here; callers invoke doSearch. viewValid is true only between
 * ON_CREATE and ON_DESTROY and filters out results that arrive outside that window.
 */
package com.gc.client.main.presenter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.gc.client.main.contract.SearchContract
import com.gc.client.main.model.SearchModelImpl

/**
 * 搜索Presenter
 */
@Suppress("DEPRECATION")
class SearchPresenterImpl(val view: SearchContract.SearchView)
    : LifecycleObserver {

    private var viewValid = false
    val model = SearchModelImpl()

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        viewValid = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        viewValid = false
    }

    fun doSearch(keyword: String) {
        model.doSearch(keyword) { it, error ->
            if (viewValid) {
                // When both the result and the error are null, nothing is shown and the view keeps
                // its previous state.
                if (it == null) {
                    error?.let {
                        view.showToast(error)
                    }
                } else {
                    view.showSearchResult(it)
                }
            }
        }
    }
}
