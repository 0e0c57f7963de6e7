/*
 * Shows the user's collected compositions as a paged list that reloads from the first page on
 * every onResume and grows at the end through pull-up or scrolling to the bottom. loadPage asks
 * getCollectionBook for the page after a cursor taken from the last loaded item. A status-0
 * response is parsed into Composition objects and handed to appendItems, which updates the items
 * list shared with the adapter and sets noMoreData. refreshCompositionList then swaps between the
 * list and the empty view, and tapping a row opens EnglishCompositionDetailActivity with that
 * entry's id, url and type.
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
import unnamed.CollectionItem;
import unnamed.Composition;
import unnamed.CompositionAdapter;
import unnamed.CompositionPaper;
import com.android.volley.Response;
import unnamed.ToastUtil;

/**
 * 作文收藏，列表页
 */
public class EnglishCompositionCollectionActivity extends BackActionBarActivity {
	
	/**
	 * Values for loadPage's type argument: INITIAL_PAGE replaces the list and NEXT_PAGE appends to
	 * it.
	 */
	private static final int INITIAL_PAGE = 0;
	private static final int NEXT_PAGE = 1;
	private PullToRefreshListView listView;
	private TextView emptyView;
	private CompositionAdapter adapter;
	private List<Composition> items = new ArrayList<Composition>();
	/**
	 * Set true right after a scroll-triggered load and by an empty page, which blocks further
	 * scroll loads until a non-empty page sets it false again.
	 */
	private boolean noMoreData = false;

	private void initContentView() {
		emptyView = (TextView) findViewById(R.id.tv_empty);
		listView = (PullToRefreshListView) findViewById(R.id.ptr_composition_collection);
		adapter = new CompositionAdapter(this, items);
		listView.setAdapter(adapter);
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		// onPullDownToRefresh is left empty because mode PULL_FROM_END only triggers onPullUpToRefresh,
		// which loads the next page.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadPage(NEXT_PAGE);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position的起始位置不是0，这里注意了
				if (position - 1 < items.size()) {
					// Only CollectionItem and CompositionPaper rows open a detail page; other
					// Composition types do nothing when tapped.
					if(items.get(position - 1) instanceof CollectionItem){
						CollectionItem item = (CollectionItem) items.get(position - 1);
						if (item != null) {
							openDetail(item.id, item.url, item.type);
						}
					}else if(items.get(position - 1) instanceof  CompositionPaper){
						CompositionPaper item = (CompositionPaper) items.get(position - 1);
						if (item != null) {
							openDetail(item.id, item.url, item.type);
						}
					}

				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// True when the last row is visible and the list is longer than what is on screen,
				// so a list that fits on one screen never triggers this load.
				if(firstVisibleItem + visibleItemCount  >= totalItemCount && visibleItemCount < totalItemCount) {
					if(!noMoreData){
						listView.setRefreshing();
						loadPage(NEXT_PAGE);
						noMoreData = true;
					}
				}
			}
		});
	}

	/**
	 * 加载收藏列表
	 * @param type INITIAL_PAGE 重新加载，NEXT_PAGE 加载下一页
	 */
	private void loadPage(final int type) {
		String id = "0";
		int paper_type = 0;
		// The cursor is the last item's id and type; a first-page load or an empty list sends id
		// "0" and type 0. Example: if the last of three items has id 57 and type 2, NEXT_PAGE asks
		// for the page after 57 with type 2.
		if(type != INITIAL_PAGE && !(items.isEmpty())) {
			id = items.get(items.size() - 1).id;
			paper_type = items.get(items.size() - 1).type;
		}
		NetworkManager2.getInstance().getCollectionBook(id, paper_type, new Response.Listener<String>() {
			@Override
			public void onResponse(String stringResponse) {
				JSONObject jsonObjectRoot = null;
				try {
					jsonObjectRoot = new JSONObject(stringResponse);
					// A missing status defaults to 1000, handled as a failure; a missing "meta"
					// object throws JSONException.
					int status = jsonObjectRoot.getJSONObject("meta").optInt("status", 1000);
					switch (status) {
						case 0:
							List<Composition> compositionList = Composition.fromJsonArray(jsonObjectRoot.getJSONObject("data").optJSONArray("paper"));
							if (compositionList != null) {
								appendItems(compositionList, type);
							}
							break;
						default:
							ToastUtil.show("作文获取失败,请检查网络后重试");
							break;
					}
				} catch (JSONException e) {
					ToastUtil.show("作文获取失败,请检查网络后重试");
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				ToastUtil.show("作文获取失败,请检查网络后重试");
			}
		});
		// This runs as soon as the request is queued, before any response arrives; appendItems
		// calls it again once data comes back.
		listView.onRefreshComplete();
	}

	/**
	 * 打开作文详情页
	 */
	private void openDetail(String composition_id, String composition_url, int composition_type) {
		Intent i = new Intent(this, EnglishCompositionDetailActivity.class);
		i.putExtra("composition_id", composition_id);
		i.putExtra("composition_url", composition_url);
		i.putExtra("composition_type", composition_type);
		startActivity(i);
	}
	
	/**
	 * A first page clears old items even when the new page is empty. An empty page sets noMoreData
	 * and shows the no-more toast only if items remain, so an empty collection shows just the
	 * empty view.
	 */
	private void appendItems(List<Composition> list, int type) {
		if(type == INITIAL_PAGE) {
			items.clear();
		}
		if(!list.isEmpty()) {
			noMoreData = false;
			items.addAll(list);
		} else {
			noMoreData = true;
			if(!(items.isEmpty())) {
				ToastUtil.show("没有更多了");
			}
		}
		refreshCompositionList();
		listView.onRefreshComplete();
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

	private void refreshCompositionList() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			if(adapter.getCount() == 0) {
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			} else {
				listView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		loadPage(INITIAL_PAGE);
	}
}
