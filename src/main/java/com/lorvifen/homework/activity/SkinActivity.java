/*
 * Shows the skin list. The built-in skin is added at once, and the server's skins are appended
 * after it once the request returns. The adapter owns the item list and the per-row buttons. This
 * screen only replaces the items and refreshes the adapter on resume, because login or coin
 * changes alter the buttons. A failed request or a bad reply leaves the built-in-only list in
 * place.
 */
package com.lorvifen.homework.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.utils.LejentUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import unnamed.FormRequest;
import unnamed.LogUtils;
import unnamed.NetworkManager;
import unnamed.SkinAdapter;
import unnamed.SkinItem;
import unnamed.ToastUtil;

/** The skin store: the built-in skin and the server's skins, each with its download / buy / use button. */
public class SkinActivity extends BackActionBarActivity {
    private SkinAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_skin;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.skin_title));
        adapter = new SkinAdapter(this);
        ((ListView) findViewById(R.id.lvSkin)).setAdapter(adapter);
        // The built-in skin is shown before the network answers, so the list is never empty.
        List<SkinItem> items = new ArrayList<>();
        items.add(SkinItem.normalSkin(getString(R.string.skin_normal_title)));
        adapter.setItems(items);
        loadSkins();
    }

    @Override
    public void onResume() {
        super.onResume();
        // after logging in or earning coins the buttons change
        adapter.notifyDataSetChanged();
    }

    private void loadSkins() {
        FormRequest.Builder builder = new FormRequest.Builder();
        builder.setUrl(LejentUtils.BASE_URL + "/app_skin/get_app_skin_list/");
        builder.addCommonParams();
        builder.setSuccessListener(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A reply that arrives after the screen is destroyed, or an empty reply, is
                // dropped.
                if (isDestroyed() || TextUtils.isEmpty(response)) {
                    return;
                }
                try {
                    JSONArray data = new JSONObject(response).optJSONArray("data");
                    if (data == null) {
                        return;
                    }
                    // The "data" array is turned back into text for Gson. The list is rebuilt with
                    // the built-in skin first, so it stays at the top.
                    List<SkinItem> skins = new Gson().fromJson(data.toString(), new TypeToken<List<SkinItem>>() {
                    }.getType());
                    List<SkinItem> items = new ArrayList<>();
                    items.add(SkinItem.normalSkin(getString(R.string.skin_normal_title)));
                    items.addAll(skins);
                    adapter.setItems(items);
                } catch (Exception e) {
                    LogUtils.e("SkinActivity", "skin list: " + e);
                }
            }
        });
        builder.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure shows an error toast and leaves the built-in skin in place.
                ToastUtil.showError(getString(R.string.skin_list_failed));
            }
        });
        NetworkManager.getInstance().addToRequestQueue(builder.build());
    }
}
