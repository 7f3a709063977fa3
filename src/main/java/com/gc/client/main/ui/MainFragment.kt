/*
 * Shows departments in a vertical RecyclerView and acts as the view for MainPresenterImpl.
 * onCreate builds the presenter with this fragment as its view and registers it as a lifecycle
 * observer, so the presenter follows the fragment's lifecycle. onViewCreated then builds the list
 * and its MainAdapter. Results come back through showDepartment and showToast, and showDepartment
 * uses adapter, which is lateinit and only set in onViewCreated, so calling it before then throws.
 */
package com.gc.client.main.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gc.client.R
import com.gc.client.main.adapter.MainAdapter
import com.gc.client.main.contract.MainContract
import com.gc.client.main.entity.DepartmentEntity
import com.gc.client.main.presenter.MainPresenterImpl

class MainFragment : Fragment(), MainContract.MainView {
    lateinit var presenter: MainPresenterImpl
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: MainAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = MainPresenterImpl(this)
        lifecycle.addObserver(presenter)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return LayoutInflater.from(activity).inflate(R.layout.layout_fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.main_recycler_view)
        recyclerView.let { rv ->
            val layoutManager = LinearLayoutManager(activity)
            layoutManager.orientation = RecyclerView.VERTICAL
            rv.layoutManager = layoutManager
            adapter = MainAdapter()
            rv.adapter = adapter
        }
    }

    override fun showToast(msg: String) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }

    override fun showDepartment(
        nameList: List<String>,
        departmentMap: Map<String, List<DepartmentEntity>>
    ) {
        // Passes both collections to the adapter unchanged; the fragment keeps no list state of
        // its own.
        adapter.refreshData(nameList, departmentMap)
    }

}
