/*
 * Backs the skin list with its own copy of the items. getView recycles rows, fills title and
 * price, and hands the action button to SkinDownloader together with this adapter. showBuyDialog
 * reports a confirmed purchase through BuyListener, and showLogin sends the user to the register
 * screen.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.RegisterActivity;
import com.lorvifen.homework.view.AnimDownloadProgressButton;

import java.util.ArrayList;
import java.util.List;

/** The rows of the skin store: a skin's name and price, and its download / use / buy button. */
public class SkinAdapter extends BaseAdapter {
    private final Activity activity;
    /**
     * setItems copies into this list, so later changes to the caller's list show nothing until
     * setItems runs again.
     */
    private final List<SkinItem> items = new ArrayList<>();

    /** Told when the user confirms buying a skin. */
    public interface BuyListener {
        void onConfirm();
    }

    public SkinAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setItems(List<SkinItem> list) {
        // Clear then addAll replaces the whole content; a null list makes addAll throw after the
        // old rows are already cleared.
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SkinItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids do not follow an item across setItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflate only when there is no row to recycle; title and price are set below either way,
        // so recycled rows keep no old text.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_skin, parent, false);
        }
        SkinItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.tvSkinTitle)).setText(item.getTitle());
        TextView price = (TextView) convertView.findViewById(R.id.tvSkinPrice);
        // Status 1 always shows the free label. Otherwise pay type 1 uses the coin string, 2 the
        // money string, and any other type shows free; e.g. payType 2, status 0, price 6 fills the
        // money string with 6.
        if (item.getPayType() == 1 && item.getStatus() != 1) {
            price.setText(activity.getString(R.string.skin_price_coins, item.getPrice()));
        } else if (item.getPayType() == 2 && item.getStatus() != 1) {
            price.setText(activity.getString(R.string.skin_price_money, item.getPrice()));
        } else {
            price.setText(R.string.skin_free);
        }
        SkinDownloader.bindButton(item, (AnimDownloadProgressButton) convertView.findViewById(R.id.btnSkinAction), this);
        return convertView;
    }

    /** Asks before paying; price is the text of the price, e.g. "30学币". */
    public void showBuyDialog(String price, final BuyListener listener) {
        // The negative button, with no listener, only closes; only the positive one calls
        // listener, which must be non-null.
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.skin_buy_confirm, price))
                .setNegativeButton(R.string.skin_cancel, null)
                .setPositiveButton(R.string.skin_buy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm();
                    }
                })
                .show();
    }

    /** Buying needs an account: opens the login screen. */
    public void showLogin() {
        ToastUtil.show(activity.getString(R.string.skin_login_first));
        activity.startActivity(new Intent(activity, RegisterActivity.class));
    }
}
