/*
 * Lists English composition templates by swapping the paper type and title of
 * EnglishSpecialCompositionActivity.
 */
package com.lorvifen.homework.activity;

import com.lorvifen.chaochao.R;

/**
 * The English composition templates ("模板", paper_type 2).
 */
public class EnglishTemplateListActivity extends EnglishSpecialCompositionActivity {

	@Override
	protected int getPaperType() {
		return 2;
	}

	@Override
	protected String getScreenTitle() {
		return getString(R.string.composition_en_type_2);
	}
}
