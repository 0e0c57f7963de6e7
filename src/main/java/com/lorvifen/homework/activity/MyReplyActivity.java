/*
 * Lists the current user's replies from the local database, ten at a time. setupReplyPaging loads
 * the first page and installs a scroll listener that loads the next page when the list reaches its
 * bottom. showReplies then shows either the list with its adapter or the empty view. loadReplies
 * returns the next offset, and -1 stops further loading.
 */
package com.lorvifen.homework.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.adapter.QuestionSquareListAdapter;
import com.lorvifen.homework.basicclass.Post;
import com.lorvifen.homework.utils.UserInfo;

import java.util.ArrayList;

import unnamed.DatabaseFactory;

public class MyReplyActivity extends BackActionBarActivity {

	private ListView replyList;
	private LinearLayout emptyView;
	private ArrayList<Post> replies;
	private ArrayList<Post> pendingReplies = new ArrayList<Post>();
	private QuestionSquareListAdapter replyAdapter;
	Context context;
	int loadOffset = 0;
	int pageSize = 10;

	private void setupReplyPaging() {
		replies = new ArrayList<Post>();
		final DatabaseFactory db = DatabaseFactory.open(getApplicationContext(),
				getResources().getString(R.string.db_name), UserInfo.getInstance().userID);
		// Each page loaded into pendingReplies is appended to replies, which the adapter shows.
		loadOffset = db.loadReplies(pendingReplies, loadOffset, pageSize);
		replies.addAll(pendingReplies);
		replyList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// firstVisibleItem != 0 keeps the list from loading while its first row is
				// visible. Example: 10 rows, first visible 4, 6 visible gives 4 + 6 >= 10, so the
				// next page loads.
				boolean isToBottom = ((firstVisibleItem != 0) && ((firstVisibleItem
						+ visibleItemCount) >= totalItemCount));
				// onScroll fires repeatedly at the bottom; each call opens its own database handle
				// and loads from the current offset until loadOffset becomes -1.
				if (isToBottom && loadOffset != -1) {
					final DatabaseFactory db = DatabaseFactory.open(
							getApplicationContext(), context.getResources()
									.getString(R.string.db_name),
							UserInfo.getInstance().userID);
					loadOffset = db.loadReplies(pendingReplies, loadOffset,
							pageSize);
					replies.addAll(pendingReplies);
					replyAdapter.notifyDataSetChanged();
					db.close();
				}
			}

		});
		db.close();
	}

	@SuppressWarnings("unused")
	private void hideReply(long replyId) {
		DatabaseFactory db = DatabaseFactory.open(getApplicationContext(),
				getResources().getString(R.string.db_name),
				UserInfo.getInstance().userID);
		db.updateReplyState(replyId, 4);
		db.close();
	}

	private void showReplies() {
		if (replies != null && replies.size() > 0) {
			showEmptyView(false);
			replyAdapter = new QuestionSquareListAdapter(replies, this);
			replyAdapter.setShowReplyCount(true);
			replyAdapter.setShowStatus(true);
			replyAdapter.setShowUser(false);
			replyList.setAdapter(replyAdapter);
		} else {
			showEmptyView(true);
		}
	}

	public void showEmptyView(boolean isEmpty) {
		if (isEmpty) {
			emptyView.setVisibility(View.VISIBLE);
			replyList.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			replyList.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_my_reply;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setTitle(getResources().getString(R.string.activity_my_answer));
		replyList = (ListView) findViewById(R.id.lvMyReplyActivity);
		emptyView = (LinearLayout) findViewById(R.id.llNoMyReply);
		// replyList must be found before setupReplyPaging attaches its listener, and the first
		// page must be loaded before showReplies chooses between the list and the empty view.
		setupReplyPaging();
		showReplies();
	}

}
