/*
 * Presenter for the collected-doctors screen, registered as a lifecycle observer. The doctor list
 * is fetched again on every ON_RESUME, so returning to the screen refreshes it. Schedule and
 * protocol requests show a loading dialog and close it when the answer arrives. Each callback
 * first checks the valid flag, which is set at ON_CREATE and cleared at ON_DESTROY, and returns if
 * the view is gone.
 */
package com.gc.client.mine.presenter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.gc.client.mine.contract.CollectListContract
import com.gc.client.mine.model.CollectListModelImpl
import com.gc.client.util.AppConfig

class CollectListPresenterImpl(private val view: CollectListContract.CollectListView) : LifecycleObserver {

    private var valid = false
    private val model: CollectListModelImpl = CollectListModelImpl()

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate(){
        valid = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume(){
        // ON_CREATE always precedes ON_RESUME, so valid is already true by the time this request's
        // answer can arrive.
        model.getDoctorList { list, errMsg ->
            if(!valid){
                return@getDoctorList
            }
            if(list != null){
                view.showDoctorList(list)
            }else{
                view.showToast(errMsg!!)
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy(){
        valid = false
    }

    fun getDoctorSchedule(id: String){
        view.showLoadingDialog()
        model.getDoctorSchedule(id){list, fastList, errMsg ->
            if(!valid){
                return@getDoctorSchedule
            }
            view.dismissLoadingDialog()
            // The schedule is shown only when both lists are non-null. A null list with a
            // fastList only dismisses the dialog.
            if(fastList == null){
                errMsg?.let{view.showToast(it)}
            } else {
                // The doctor id is passed back with the lists so the view knows which doctor the
                // schedule belongs to.
                list?.let { view.showDoctorSchedule(id, it, fastList) }
            }
        }
    }

    fun getProtocol() {
        view.showLoadingDialog()
        // Requests the protocol identified by AppConfig.PROTOCOL_ID_APPOINTMENT_TIME; it is shown
        // only when both title and content are non-null.
        model.getProtocol(AppConfig.PROTOCOL_ID_APPOINTMENT_TIME) { title, content, errMsg ->
            if (!valid) {
                return@getProtocol
            }
            view.dismissLoadingDialog()
            // A missing title or missing content is treated as a failure, and a null message then
            // only closes the dialog.
            if (title == null || content == null) {
                errMsg?.let { view.showToast(errMsg) }
            } else {
                view.showProtocol(title,content)
            }
        }
    }

}
