/*
 * Runs keyword searches through SearchPresenterImpl and lists the results. Other screens open it
 * with startSearchActivity, which puts the keyword in the intent; initData reads it back, shows it
 * in the edit box and searches at once. Later searches come from the commit button in click, and
 * the presenter returns results through showSearchResult, which refreshes the adapter and toggles
 * the empty-state text. onCreate must run initView before initData, since initData uses the views
 * that initView looks up.
 */
package com.gc.client.main.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gc.client.R
import com.gc.client.main.adapter.SearchAdapter
import com.gc.client.main.contract.SearchContract
import com.gc.client.main.entity.SearchEntity
import com.gc.client.main.presenter.SearchPresenterImpl
import com.gc.client.util.UIUtils

class SearchActivity : AppCompatActivity(), SearchContract.SearchView {
    private lateinit var searchEdit : EditText
    private lateinit var recyclerView : RecyclerView
    private lateinit var emptyText : TextView

    private lateinit var adapter: SearchAdapter
    private lateinit var presenter: SearchPresenterImpl

    private var preClickTime = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, because Android throws if a window feature is requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        UIUtils.transparencyBar(this)

        setContentView(getLayoutId())
        window.navigationBarColor = resources.getColor(R.color.common_bg)

        initView()
        initData()
    }

    fun getLayoutId() = R.layout.activity_search

    fun initView() {
        searchEdit = findViewById(R.id.search_edit)
        recyclerView = findViewById(R.id.search_recycler_view)
        emptyText = findViewById(R.id.search_empty_text)

    }

    fun initData() {
        recyclerView.layoutManager = LinearLayoutManager(this).also {
            it.orientation = RecyclerView.VERTICAL
        }
        adapter = SearchAdapter(this)
        recyclerView.adapter = adapter

        presenter = SearchPresenterImpl(this)
        lifecycle.addObserver(presenter)

        // A missing extra skips the first search, and this search leaves preClickTime unchanged.
        intent.getStringExtra(TAG_KEYWORD)?.also {
            searchEdit.setText(it)
            presenter.doSearch(it)
        }
    }

    fun click(v: View) {
        when(v.id) {
            R.id.search_back_view -> {
                finish()
            }

            R.id.search_commit -> {
                val keyword= searchEdit.text.toString()
                // Empty input returns before the time check, so it does not start the one-second
                // window.
                if (keyword.isEmpty()) {
                    return
                }

                // Ignore repeated taps within one second
                val now = System.currentTimeMillis()
                // Example: a search at 5000 ms sets preClickTime to 5000. A tap at 5600 gives 600,
                // which is under 1000, so it is dropped without moving preClickTime, and a tap at
                // 6000 then passes. The first tap always passes because preClickTime starts at 0.
                if (now - preClickTime < 1000) {
                    return
                }
                preClickTime = now

                presenter.doSearch(keyword)
            }
        }
    }

    override fun showToast(msg: String) {
        Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
    }

    override fun showSearchResult(list: List<SearchEntity>) {
        adapter.refreshData(list)
        // The empty-state text shows only when the list has no items and is hidden otherwise, so
        // it follows each new result.
        if (list.isEmpty()) {
            emptyText.visibility = View.VISIBLE
        } else {
            emptyText.visibility = View.GONE
        }
    }

    companion object {
        private const val TAG_KEYWORD = "keyword"

        fun startSearchActivity(keyword: String, context: Context) {
            Intent(context, SearchActivity::class.java).let {
                it.putExtra(TAG_KEYWORD, keyword)
                context.startActivity(it)
            }
        }
    }
}
