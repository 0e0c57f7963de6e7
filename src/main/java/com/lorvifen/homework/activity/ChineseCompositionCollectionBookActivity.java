/*
 * Shows the user's collected compositions in a list that loads more as it is pulled up or scrolled
 * to the end. The list is reloaded from the first page on every resume. Each further page is
 * requested with the id of the last loaded item as a cursor, or "0" when starting over.
 * appendCompositions replaces or extends the shared compositions list, updates noMoreData and
 * switches between the list and the empty view. Tapping an item opens
 * ChineseCompositionDetailActivity with that item's id and url.
 */
package com.lorvifen.homework.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvifen.chaochao.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.NetworkManager2;
import unnamed.CompositionAdapter;
import unnamed.CompositionItem;
import com.android.volley.Response;
import unnamed.ToastUtil;

public class ChineseCompositionCollectionBookActivity extends BackActionBarActivity {
	/**
	 * These values also tell appendCompositions whether to clear the list first.
	 */
	private static final int FIRST_PAGE = 0; // 第一页
	private static final int NEXT_PAGE = 1; // 下一页

	private PullToRefreshListView listView;
	private TextView emptyView; 

	private List<CompositionItem> compositions = new ArrayList<>();
	private CompositionAdapter adapter;
	/**
	 * Set to true as soon as a scroll-triggered load starts, so later scroll events send no
	 * duplicate request. Only a response with items sets it back to false, and an empty page
	 * leaves it true.
	 */
	private boolean noMoreData = false;


	private void initContentView() {
		emptyView = (TextView)findViewById(R.id.tv_empty);
		listView = (PullToRefreshListView) findViewById(R.id.ptr_composition_collection);
		adapter = new CompositionAdapter(this, compositions);
		listView.setAdapter(adapter);
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadCompositions(NEXT_PAGE);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position - 1 < compositions.size()) {
					// The tap position minus one is used as the index into compositions.
					openCompositionDetail(compositions.get(position - 1).id, compositions.get(position - 1).url);
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// With firstVisibleItem 5 and 10 visible rows out of 15 total, 5+10>=15 means the
				// end is showing. visibleItemCount < totalItemCount skips lists that fit on
				// screen.
				if (firstVisibleItem + visibleItemCount >= totalItemCount) {
					if (visibleItemCount < totalItemCount && !noMoreData) {
						listView.setRefreshing();
						loadCompositions(NEXT_PAGE);
						noMoreData = true;
					}
				}
			}
		});
	}
	private void loadCompositions(int type) {
		final String beforePaperId;
		final int page = type;
		// An empty list forces cursor "0" even for NEXT_PAGE. Otherwise the last item's id is
		// sent, for example "123" asks for items after id 123.
		if (type == FIRST_PAGE || compositions.isEmpty()) {
			beforePaperId = "0";
		} else {
			beforePaperId = compositions.get(compositions.size() - 1).id;
		}
		NetworkManager2.getInstance().getCollectionBookEn(beforePaperId, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject json = new JSONObject(response);
					// A missing status defaults to 1000 and is treated as a failure; a null
					// "paper" array leaves the list unchanged.
					int status = json.getJSONObject("meta").optInt("status", 1000);
					if (status == 0) {
						List<CompositionItem> compositionItems = CompositionItem.parseList(json.getJSONObject("data").optJSONArray("paper"));
						if (compositionItems != null) {
							appendCompositions(compositionItems, page);
						} 
					} else {
						ToastUtil.show("作文获取失败,请检查网络后重试");
					}
				} catch (JSONException e) {
					ToastUtil.show("作文获取失败,请检查网络后重试");
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtil.show("作文获取失败,请检查网络后重试");
			}
		});
		listView.onRefreshComplete();
	}

	private void appendCompositions(List<CompositionItem> compositions, int type) {
		if (type == FIRST_PAGE) {
			this.compositions.clear();
		}
		if (!compositions.isEmpty()) {
			noMoreData = false;
			this.compositions.addAll(compositions);
		} else {
			noMoreData = true;
			// "No more" is shown only when items already exist; an empty first page shows the
			// empty view instead.
			if (!this.compositions.isEmpty()) {
				ToastUtil.show("没有更多了");
			}
		}
		refreshCompositionList();
		listView.onRefreshComplete();
	}

	private void openCompositionDetail(String id, String compositionUrl) {
		Intent intent = new Intent(this, ChineseCompositionDetailActivity.class);
		intent.putExtra("composition_id", id);
		intent.putExtra("composition_url", compositionUrl);
		startActivity(intent);
	}

	private void refreshCompositionList() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			// An empty adapter hides the list and shows tv_empty, and any item reverses that.
			if (adapter.getCount() == 0) {
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			} else {
				listView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_composition_collection_book;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("我的收藏");
		initContentView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume starts again from the first page, replacing whatever had been loaded.
		loadCompositions(FIRST_PAGE);
	}
}
