/*
 * Lets the user pick a charge amount from a grid and start a payment through the inherited
 * startPayment. onCreate initializes WPayApplication, then finds the views and wires them.
 * selectedIndex links the grid and the pay button: tapping an item stores its position and redraws
 * the grid, and the button builds a PayRequest only once an item is chosen. When a payment is
 * reported through onLejentPay, RESULT_OK is set before the base handling runs.
 */
package com.lorvifen.homework.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.bx.pay.WPayApplication;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.payment.PayChannel;
import com.lorvifen.homework.utils.UserInfo;

import java.util.Arrays;
import java.util.List;

import unnamed.LejentPayInfoBase;
import unnamed.PayRequest;
import unnamed.ToastUtil;

public class WPayChargeActivity extends ChargeBaseActivity {

    private GridView amountGrid;
    /**
     * Amounts in yuan in display order; grid positions index straight into this list.
     */
    private List<Integer> amounts = Arrays.asList(10, 30, 50, 100, 200, 500);
    private Button payButton;
    private TextView balanceText;
    /**
     * -1 means nothing chosen; otherwise a grid position from 0 to 5.
     */
    private int selectedIndex = -1;

    private void initContentView() {
        payButton = (Button) findViewById(R.id.btnWPayNext);
        amountGrid = (GridView) findViewById(R.id.grvWPay);
        balanceText = (TextView) findViewById(R.id.tvMyWalletBalance);
    }

    private void setupPayViews() {
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedIndex == -1) {
                    ToastUtil.showToast("请先选择金额");
                } else {
                    PayRequest request = new PayRequest();
                    request.setChannel(PayChannel.WPAY);
                    // Multiplied by 100 before sending, e.g. tapping the third cell (50) gives an
                    // amount of 5000.
                    request.setAmount(amounts.get(selectedIndex) * 100);
                    startPayment(request);
                }
            }
        });

        final AmountAdapter adapter = new AmountAdapter();
        amountGrid.setAdapter(adapter);
        amountGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                // Redraws the visible cells so getView highlights the new choice and clears the
                // old one.
                adapter.notifyDataSetChanged();
            }
        });
        // The balance is read once here and is not refreshed by this class after a charge.
        balanceText.setText("" + UserInfo.getInstance().getCashBalance() + "元");
    }

    @Override
    public void onLejentPay(LejentPayInfoBase payInfo) {
        // The result is set before the base class handles the payment.
        setResult(RESULT_OK);
        super.onLejentPay(payInfo);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wpay_charge;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("账户充值");
        // 初始化微支付平台
        WPayApplication.dch();
        // Both WPayApplication calls run before the pay button is wired, so it cannot be pressed
        // before setup.
        WPayApplication.initEnv(this);

        initContentView();
        setupPayViews();
    }

    class AmountAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return amounts.size();
        }

        @Override
        public Object getItem(int position) {
            // getView reads amounts directly, so no item object is needed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            // A new cell is inflated only when there is none to reuse; a reused cell brings its
            // holder through the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(WPayChargeActivity.this).inflate(R.layout.item_wpay, null);
                holder = new ItemViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.tvItemWPay);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            // Both branches set color and background, because a reused cell may still carry the
            // styling of a different position.
            if (selectedIndex == position) {
                holder.label.setTextColor(Color.rgb(68, 176, 102));
                holder.label.setBackgroundResource(R.drawable.wpay_item_bg_selected);
            } else {
                holder.label.setTextColor(Color.rgb(170, 170, 177));
                holder.label.setBackgroundResource(R.drawable.wpay_item_bg);
            }
            holder.label.setText(amounts.get(position) + " 元");
            return convertView;
        }
    }

    class ItemViewHolder {
        TextView label;
    }
}
