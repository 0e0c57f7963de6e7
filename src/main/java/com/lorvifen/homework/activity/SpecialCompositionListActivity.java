/*
 * Base screen for paged composition lists; subclasses supply the title, the page request, the
 * parsing of the "paper" array and the tap action. loadPage asks for the page after the last
 * loaded id, and appendItems merges the reply into the list the adapter shows. The noMoreData flag
 * connects the scroll listener to appendItems. A scroll to the bottom starts one load and sets the
 * flag, and a page with items clears it again. onCreate sets the title, builds the views and loads
 * the first page in that order.
 */
package com.lorvifen.homework.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvifen.chaochao.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CompositionAdapter;
import unnamed.PaperItem;
import unnamed.ToastUtil;

/**
 * A list of the compositions of one category, paged by the id of the last one loaded. The subclass
 * tells which request, how the "paper" array is read and what a tap opens.
 */
public abstract class SpecialCompositionListActivity<T extends PaperItem> extends BackActionBarActivity {
	/**
	 * FIRST_PAGE replaces the list; NEXT_PAGE appends after the last id.
	 */
	private static final int FIRST_PAGE = 0;
	private static final int NEXT_PAGE = 1;

	private PullToRefreshListView listView;
	private TextView emptyView;
	/**
	 * This is the list handed to the adapter. It is only cleared or appended in place and never
	 * reassigned, so notifyDataSetChanged shows its current contents.
	 */
	private List<T> compositions = new ArrayList<>();
	private CompositionAdapter adapter;
	/**
	 * When true, the scroll listener starts no load. It is set when a load starts or an empty page
	 * arrives, and cleared when a page brings items.
	 */
	private boolean noMoreData = false;

	protected abstract String getScreenTitle();

	/** Asks for the page that starts after startId ("0" for the first). */
	protected abstract void requestPage(String startId, Response.Listener<String> listener,
										Response.ErrorListener errorListener);

	protected abstract List<T> parseList(JSONArray papers);

	protected abstract void openDetail(T item);

	private void initContentView() {
		emptyView = (TextView) findViewById(R.id.tv_empty);
		listView = (PullToRefreshListView) findViewById(R.id.ptr_composition_collection);
		adapter = new CompositionAdapter(this, compositions);
		listView.setAdapter(adapter);
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadPage(FIRST_PAGE);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadPage(NEXT_PAGE);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the list header
				if (position >= 1 && position - 1 < compositions.size()) {
					openDetail(compositions.get(position - 1));
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Triggers when the last visible row reaches the end and the list is longer than
				// the screen. For example, first 3, visible 7 and total 10 gives 10 >= 10 and 7 <
				// 10, so it loads. A list that fits the screen never triggers.
				if (firstVisibleItem + visibleItemCount >= totalItemCount && visibleItemCount < totalItemCount && !noMoreData) {
					listView.setRefreshing();
					loadPage(NEXT_PAGE);
					// Setting the flag at once stops the repeated onScroll calls from starting
					// more requests while this one is in flight.
					noMoreData = true;
				}
			}
		});
	}

	private void loadPage(final int page) {
		String startId = "0";
		// The next page starts after the last loaded id. The first page, or an empty list, starts
		// from "0".
		if (page == NEXT_PAGE && !compositions.isEmpty()) {
			startId = compositions.get(compositions.size() - 1).id;
		}
		requestPage(startId, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject json = new JSONObject(response);
					JSONObject meta = json.optJSONObject("meta");
					// A missing meta or a missing status, which defaults to 1000, counts as
					// failure.
					if (meta != null && meta.optInt("status", 1000) == 0) {
						List<T> items = parseList(json.getJSONObject("data").optJSONArray("paper"));
						if (items != null) {
							appendItems(items, page);
						}
					} else {
						ToastUtil.show("作文获取失败,请检查网络后重试");
					}
				} catch (JSONException e) {
					ToastUtil.show("作文获取失败,请检查网络后重试");
				}
				// Called on every reply, parsed or not, so the refresh indicator always stops.
				listView.onRefreshComplete();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtil.show("作文获取失败,请检查网络后重试");
				listView.onRefreshComplete();
			}
		});
	}

	private void appendItems(List<T> items, int page) {
		if (page == FIRST_PAGE) {
			compositions.clear();
		}
		if (!items.isEmpty()) {
			noMoreData = false;
			compositions.addAll(items);
		} else {
			// An empty page marks the end. The toast appears only when earlier items exist, and an
			// empty first page shows the empty view instead.
			noMoreData = true;
			if (!compositions.isEmpty()) {
				ToastUtil.show("没有更多了");
			}
		}
		adapter.notifyDataSetChanged();
		// Exactly one of the list and the empty text is visible, depending on whether any items
		// are loaded.
		listView.setVisibility(compositions.isEmpty() ? View.GONE : View.VISIBLE);
		emptyView.setVisibility(compositions.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_composition_collection_book;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title is set before the first load, so a subclass's getScreenTitle must already work
		// here.
		setTitle(getScreenTitle());
		initContentView();
		loadPage(FIRST_PAGE);
	}
}
