/*
 * Fills the shared paged composition list with English compositions of the paper type getPaperType
 * gives. Each page request passes that type with a fixed 0 and the start id, and the "paper" array
 * is read by Composition.parseList. A subclass changes only the type and the title to list a
 * different kind.
 */
package com.lorvifen.homework.activity;

import android.content.Intent;

import com.android.volley.Response;
import com.lorvifen.chaochao.R;

import java.util.List;

import org.json.JSONArray;

import unnamed.Composition;
import unnamed.CompositionPaper;
import unnamed.NetworkManager2;

/**
 * English compositions of one kind ("范文", paper_type 1), paged by the id of the last one loaded.
 * EnglishTemplateListActivity is the same list for the templates.
 */
public class EnglishSpecialCompositionActivity extends SpecialCompositionListActivity<Composition> {

	/**
	 * Overridden by EnglishTemplateListActivity. Only requestPage reads it, so the type also
	 * decides which page every scroll loads.
	 */
	protected int getPaperType() {
		return 1;
	}

	@Override
	protected String getScreenTitle() {
		return getString(R.string.composition_en_type_1);
	}

	@Override
	protected void requestPage(String startId, Response.Listener<String> listener,
							   Response.ErrorListener errorListener) {
		// The second argument is always 0 here.
		NetworkManager2.getInstance().getSpecialPaper(getPaperType(), 0, startId, listener, errorListener);
	}

	@Override
	protected List<Composition> parseList(JSONArray papers) {
		return Composition.parseList(papers);
	}

	@Override
	protected void openDetail(Composition item) {
		// proverbs open nothing
		if (item instanceof CompositionPaper) {
			Intent intent = new Intent(this, EnglishCompositionDetailActivity.class);
			intent.putExtra("composition_id", item.id);
			intent.putExtra("composition_url", item.url);
			intent.putExtra("composition_type", item.type);
			startActivity(intent);
		}
	}
}
