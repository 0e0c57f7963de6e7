/*
 * Supplies a list with one row per workbook, binding cover, name, publisher and a "grade subject"
 * line into a recycled or freshly inflated item layout. The list comes from setData. Tapping a row
 * starts the answer detail screen and passes the whole entity under "HOMEWORK_ENTITY". The
 * feedback text starts the feedback screen and passes only the book id under "book_id".
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.HomeworkAnswerDetailActivity;
import com.lorvifen.homework.activity.HomeworkFeedbackActivity;
import com.lorvifen.homework.entity.HomeworkEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of workbooks (cover, name, publisher, grade and subject). A tap opens the book's answer
 * pages; "反馈" opens the feedback screen for that book.
 */
public class HomeworkAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Starts empty, so getCount returns 0 before setData is called.
     */
    private List<HomeworkEntity> data = new ArrayList<HomeworkEntity>();

    public HomeworkAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<HomeworkEntity> data) {
        // The caller's list is kept, not copied, so the caller must call notifyDataSetChanged
        // after changing it. A null list makes getCount throw a NullPointerException.
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public HomeworkEntity getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The book id doubles as the row id.
        return data.get(position).getBookId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when there is no recycled row. Passing parent with attachToRoot false
        // applies the layout's params without adding the row to the parent.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_homework, parent, false);
        }
        // Final so that the click listeners below capture this position's book, not whatever the
        // row shows later.
        final HomeworkEntity book = data.get(position);
        // The placeholder is shown while loading and on failure, and the image is cached both in
        // memory and on disk.
        ImageLoader2.display((ImageView) convertView.findViewById(R.id.iv_homework_cover),
                R.drawable.homework_answer_tinified, book.getCoverUrl(), true, true);
        ((TextView) convertView.findViewById(R.id.tv_homework_name)).setText(book.getBookName());
        ((TextView) convertView.findViewById(R.id.tv_homework_publish)).setText(book.getPublishName());
        ((TextView) convertView.findViewById(R.id.tv_homework_info)).setText(book.getGrade() + " " + book.getSubject());
        // Both listeners are set again on every bind, replacing those a recycled row kept for an
        // earlier book.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing the entity as an extra requires HomeworkEntity to be Serializable or
                // Parcelable.
                context.startActivity(new Intent(context, HomeworkAnswerDetailActivity.class)
                        .putExtra("HOMEWORK_ENTITY", book));
            }
        });
        convertView.findViewById(R.id.tv_homework_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, HomeworkFeedbackActivity.class)
                        .putExtra("book_id", book.getBookId()));
            }
        });
        return convertView;
    }
}
