package com.lorvifen.homework.activity;

import android.content.Intent;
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

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CompositionAdapter;
import unnamed.CompositionItem;
import unnamed.NetworkManager2;
import unnamed.ToastUtil;

/**
 * Chinese compositions of one category (extra "composition_type": 4 话题作文, 3 高考作文, 2 中考作文,
 * 1 满分作文), paged by the id of the last one loaded.
 */
public class ChineseSpecialCompositionActivity extends BackActionBarActivity {
	private static final int FIRST_PAGE = 0;
	private static final int NEXT_PAGE = 1;
	private static final String NO_FILTERS = "不限_不限_不限";

	private PullToRefreshListView listView;
	private TextView emptyView;
	private List<CompositionItem> compositions = new ArrayList<>();
	private CompositionAdapter adapter;
	private boolean noMoreData = false;
	private int compositionType;

	private void initContentView() {
		emptyView = (TextView) findViewById(R.id.tv_empty);
		listView = (PullToRefreshListView) findViewById(R.id.ptr_composition_collection);
		adapter = new CompositionAdapter(this, compositions);
		listView.setAdapter(adapter);
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadCompositions(FIRST_PAGE);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadCompositions(NEXT_PAGE);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the list header
				if (position >= 1 && position - 1 < compositions.size()) {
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
				if (firstVisibleItem + visibleItemCount >= totalItemCount && visibleItemCount < totalItemCount && !noMoreData) {
					listView.setRefreshing();
					loadCompositions(NEXT_PAGE);
					noMoreData = true;
				}
			}
		});
	}

	private void loadCompositions(final int page) {
		String startId = "0";
		if (page == NEXT_PAGE && !compositions.isEmpty()) {
			startId = compositions.get(compositions.size() - 1).id;
		}
		NetworkManager2.getInstance().getSpecialPaperFiltered(compositionType, NO_FILTERS, startId, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject json = new JSONObject(response);
					JSONObject meta = json.optJSONObject("meta");
					if (meta != null && meta.optInt("status", 1000) == 0) {
						List<CompositionItem> items = CompositionItem.parseList(json.optJSONObject("data").optJSONArray("paper"));
						if (items != null) {
							appendCompositions(items, page);
						}
					} else {
						ToastUtil.show("作文获取失败,请检查网络后重试");
					}
				} catch (JSONException e) {
					ToastUtil.show("作文获取失败,请检查网络后重试");
				}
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

	private void appendCompositions(List<CompositionItem> items, int page) {
		if (page == FIRST_PAGE) {
			compositions.clear();
		}
		if (!items.isEmpty()) {
			noMoreData = false;
			compositions.addAll(items);
		} else {
			noMoreData = true;
			if (!compositions.isEmpty()) {
				ToastUtil.show("没有更多了");
			}
		}
		adapter.notifyDataSetChanged();
		listView.setVisibility(compositions.isEmpty() ? View.GONE : View.VISIBLE);
		emptyView.setVisibility(compositions.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void openCompositionDetail(String id, String compositionUrl) {
		Intent intent = new Intent(this, ChineseCompositionDetailActivity.class);
		intent.putExtra("composition_id", id);
		intent.putExtra("composition_url", compositionUrl);
		startActivity(intent);
	}

	private String titleOf(int type) {
		switch (type) {
			case 1:
				return getString(R.string.composition_cn_type_1);
			case 2:
				return getString(R.string.composition_cn_type_2);
			case 3:
				return getString(R.string.composition_cn_type_3);
			case 4:
				return getString(R.string.composition_cn_type_4);
			default:
				return getString(R.string.composition_cn_title);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_composition_collection_book;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		compositionType = getIntent().getIntExtra("composition_type", 0);
		setTitle(titleOf(compositionType));
		initContentView();
		loadCompositions(FIRST_PAGE);
	}
}
