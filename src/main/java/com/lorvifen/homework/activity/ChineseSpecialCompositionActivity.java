/*
 * Fills the shared paged composition list with Chinese compositions of one category chosen by the
 * intent. The category number is read before the base onCreate runs, because the base class uses
 * it right away for the title and the first request. Each page is fetched with a fixed all-open
 * filter, and a tap opens ChineseCompositionDetailActivity with the item's id and url.
 */
package com.lorvifen.homework.activity;

import android.content.Intent;
import android.os.Bundle;

import com.android.volley.Response;
import com.lorvifen.chaochao.R;

import java.util.List;

import org.json.JSONArray;

import unnamed.CompositionItem;
import unnamed.NetworkManager2;

/**
 * Chinese compositions of one category (extra "composition_type": 4 话题作文, 3 高考作文, 2 中考作文,
 * 1 满分作文), paged by the id of the last one loaded.
 */
public class ChineseSpecialCompositionActivity extends SpecialCompositionListActivity<CompositionItem> {
	/**
	 * Three 不限 parts joined by '_', sent unchanged as the filter with every page.
	 */
	private static final String NO_FILTERS = "不限_不限_不限";

	/**
	 * The category from the intent; 0 when the extra is missing.
	 */
	private int compositionType;

	@Override
	protected void requestPage(String startId, Response.Listener<String> listener,
							   Response.ErrorListener errorListener) {
		NetworkManager2.getInstance().getSpecialPaperFiltered(compositionType, NO_FILTERS, startId, listener, errorListener);
	}

	@Override
	protected List<CompositionItem> parseList(JSONArray papers) {
		return CompositionItem.parseList(papers);
	}

	@Override
	protected void openDetail(CompositionItem item) {
		Intent intent = new Intent(this, ChineseCompositionDetailActivity.class);
		intent.putExtra("composition_id", item.id);
		intent.putExtra("composition_url", item.url);
		startActivity(intent);
	}

	@Override
	protected String getScreenTitle() {
		// Any category outside 1 to 4, including the missing-extra 0, gets the general Chinese
		// composition title.
		switch (compositionType) {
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
	protected void onCreate(Bundle savedInstanceState) {
		// This must come before super.onCreate, because the base onCreate calls getScreenTitle and
		// loadPage, and both depend on compositionType.
		compositionType = getIntent().getIntExtra("composition_type", 0);
		super.onCreate(savedInstanceState);
	}
}
