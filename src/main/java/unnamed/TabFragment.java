/*
 * Shows the rows of one message type through MyQuestionAdapter over the items list; subclasses
 * only choose the type. The database is looked up on every call from the application context, the
 * configured name and the current user id, so a different user gets a different database.
 * onCreateView loads rows once if the list is empty. Later changes go either through loadMessages
 * followed by refresh, or through the onAll handlers, which change the rows in memory and redraw
 * them.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.fragment.MessagePagerFragment;
import com.lorvifen.homework.utils.UserInfo;

import java.util.ArrayList;

/**
 * One tab of the message screens: the stored messages of one type, newest first (MyQuestionAdapter
 * rows); a tap on a row opens the post it is about. The screen hands it a list to fill
 * (loadMessages), then redraws it (refresh); counts come from the database, so they are right
 * before the tab is shown.
 */
public abstract class TabFragment extends Fragment {
    /**
     * Shared with the adapter through refresh; loadMessages may replace it with the caller's list.
     */
    protected ArrayList<PostItem> items = new ArrayList<PostItem>();
    private MyQuestionAdapter adapter;
    private TextView emptyView;

    /** 1 answers to me, 2 follow-ups to me, 3 system messages. */
    protected abstract int getMessageType();

    private static DatabaseFactory database(Context context) {
        // A null context, as getActivity gives once the fragment is detached, falls back to the
        // application instance.
        Context app = context == null ? LorvifenApplication.getInstance() : context.getApplicationContext();
        return DatabaseFactory.getDatabase(app, app.getResources().getString(R.string.db_name),
                UserInfo.getInstance().getUserId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_message_tab, container, false);
        ListView listView = (ListView) root.findViewById(R.id.lvMessageTab);
        emptyView = (TextView) root.findViewById(R.id.tvMessageTabEmpty);
        // When hosted by MessagePagerFragment the adapter also gets that parent; otherwise it is
        // built without it.
        if (getParentFragment() instanceof MessagePagerFragment) {
            adapter = new MyQuestionAdapter(items, getActivity(), (MessagePagerFragment) getParentFragment());
        } else {
            adapter = new MyQuestionAdapter(items, getActivity());
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row whose view holder carries a click callback opens its post; a row without
                // one ignores the tap.
                Object tag = view.getTag();
                if (tag instanceof PostCache.BaseViewHolder
                        && ((PostCache.BaseViewHolder) tag).getClickCallback() != null) {
                    ((PostCache.BaseViewHolder) tag).getClickCallback().onClick();
                }
            }
        });
        // A list already filled by the screen's loadMessages is kept, so recreating the view does
        // not reload it.
        if (items.isEmpty()) {
            loadMessages(getActivity(), items);
        }
        refresh();
        return root;
    }

    public int getUnreadCount() {
        // Queried afresh on each call, so no view is needed.
        return database(getActivity()).getUnreadCount(getMessageType());
    }

    public int getMessageCount() {
        return database(getActivity()).getMessageCount(getMessageType());
    }

    /** Takes the list as this tab's rows and fills it with the stored messages. */
    public void loadMessages(Context context, ArrayList<PostItem> list) {
        // The list is cleared and refilled in place, then kept as items; refresh must follow for
        // the adapter to show it.
        list.clear();
        list.addAll(database(context).getMessages(getMessageType()));
        items = list;
    }

    public void loadData(Context context, ArrayList<PostItem> list) {
        loadMessages(context, list);
    }

    /** Redraws the rows (the empty note when there are none). */
    public void refresh() {
        // Before onCreateView there is no adapter or empty view, so the call does nothing;
        // onCreateView calls refresh once itself.
        if (adapter == null) {
            return;
        }
        // Points the adapter at the current list, since loadMessages may have replaced items with
        // another list object.
        adapter.items = items;
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** All messages were marked read in the database: the rows show it. */
    public void onAllRead() {
        for (PostItem item : items) {
            // readStatus 1 marks a row as read; nothing is written to the database here.
            item.readStatus = 1;
        }
        refresh();
    }

    public void markAllRead() {
        onAllRead();
    }

    /** All messages were deleted from the database: the rows go. */
    public void onAllDeleted() {
        // Clearing in place also empties the list the caller passed to loadMessages, since it is
        // the same object.
        items.clear();
        refresh();
    }

    public void deleteAll() {
        onAllDeleted();
    }

    /** "回答我的": answers to my questions. */
    public static class ReplyTab extends TabFragment {
        @Override
        protected int getMessageType() {
            return 1;
        }
    }

    /** The same tab under the name the message page uses. */
    public static class AnswerTab extends ReplyTab {
    }

    /** "追问我的": follow-up questions to my answers. */
    public static class FollowUpTab extends TabFragment {
        @Override
        protected int getMessageType() {
            return 2;
        }
    }

    /** "系统消息". */
    public static class SystemTab extends TabFragment {
        @Override
        protected int getMessageType() {
            return 3;
        }
    }
}
