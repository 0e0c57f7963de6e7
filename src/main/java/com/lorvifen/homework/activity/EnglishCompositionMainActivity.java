/*
 * Shows a scrolling home screen for English compositions, swapping a loading view for the content
 * once a network request returns hot papers and hot search queries. onCreate wires the views in
 * initContentView, then startLoadingHotPapers shows the loading state and sends the request. The
 * success callback fills the compositions list behind the adapter and the hotQueries list that is
 * later handed to the search screen. As the scroll view moves, updateTitleBar shrinks the header
 * and moves the search bar through SearchBarMarginHelper. Taps on list items, the two tags, the
 * search field and the right-hand text open other activities.
 */
package com.lorvifen.homework.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.view.CustomListView;
import com.lorvifen.homework.view.CustomScrollView;
import com.lorvifen.homework.view.LoadingView;
import com.lorvifen.homework.view.SearchBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.NetworkManager2;
import unnamed.ToastUtil;
import com.android.volley.Response;
import unnamed.CompositionPaper;
import unnamed.CompositionAdapter;
import unnamed.Composition;
import unnamed.CollectionItem;

public class EnglishCompositionMainActivity extends BackActionBarActivity implements View.OnClickListener{

   /**
    * The header shrinks by at most this many pixels: 108dp minus 48dp gives the 60dp collapsed
    * height, and 58dp minus 48dp gives the 10dp collapsed search-bar margin used in
    * updateTitleBar.
    */
   private static final int SCROLL_RANGE = LejentUtils.dpToPx(48);

   private LoadingView loadingView;
   private LinearLayout normalLayout;
   private CustomScrollView scrollView;
   private FrameLayout actionBarLayout;
   private ImageView backButton;
   private TextView titleView;
   private TextView rightTextView;
   private SearchBar searchBar;
   private SearchBarMarginHelper searchBarHelper;
   private CustomListView hotListView;
   /**
    * The adapter is built on this same list instance, so new data must be added to it in place and
    * followed by notifyDataSetChanged; reassigning the field would leave the adapter showing the
    * old list.
    */
   private List<Composition> compositions;
   /**
    * Created at declaration, so a tap on the search field before the request finishes passes an
    * empty array rather than null.
    */
   private List<String> hotQueries = new ArrayList<String>();
   private CompositionAdapter adapter;

   /**
    * Values accepted by showState; any other value leaves both views unchanged.
    */
   private static final int STATE_LOADING = 1;
   private static final int STATE_NORMAL = 2;

   private void initContentView(){
      loadingView = (LoadingView) findViewById(R.id.layout_loading);
      normalLayout = (LinearLayout) findViewById(R.id.layout_normal);
      actionBarLayout = (FrameLayout) findViewById(R.id.layout_action_bar);
      scrollView = (CustomScrollView) findViewById(R.id.scroll_view_normal);
      scrollView.setOnScrollListener(new CustomScrollView.OnScrollListener(){
         @Override
         public void onScrollChanged(CustomScrollView scrollView, int l, int t, int oldl, int oldt) {
            updateTitleBar(oldt,t);
         }
      });
      View placeHolderView = findViewById(R.id.place_holder);
      int placeHolderHeight;
      // The placeholder matches the expanded 108dp header, plus the status bar height on API 19
      // and above.
      if(Build.VERSION.SDK_INT >= 19){
         placeHolderHeight = getStatusBarHeight() + LejentUtils.dpToPx(108);
      }else{
         placeHolderHeight = LejentUtils.dpToPx(108);
      }
      LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) placeHolderView.getLayoutParams();
      // The cast assumes the placeholder's parent is a LinearLayout; if no params exist yet, new
      // ones are created and then applied below.
      if(layoutParams == null){
         layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, placeHolderHeight);
      }
      layoutParams.height = placeHolderHeight;
      placeHolderView.setLayoutParams(layoutParams);

      backButton = (ImageView) findViewById(R.id.ivBackBtn);
      backButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            EnglishCompositionMainActivity.this.finish();
         }
      });
      titleView = (TextView) findViewById(R.id.tvTitleC);
      rightTextView = (TextView) findViewById(R.id.tvRightTextC);
      rightTextView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Anyone not fully logged in is sent to registration instead of the collection screen.
            if(LorvifenApplication.getInstance().getLoginStatus() != LejentUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S){
               EnglishCompositionMainActivity.this.startActivity(new Intent(EnglishCompositionMainActivity.this,RegisterActivity.class));
            }else{
               EnglishCompositionMainActivity.this.startActivity(new Intent(EnglishCompositionMainActivity.this,EnglishCompositionCollectionActivity.class));
            }
         }
      });


      searchBar = (SearchBar) findViewById(R.id.search_bar);
      searchBar.setEditTextOnClickListener(new View.OnClickListener(){
         @Override
         public void onClick(View view) {
            Intent intent = new Intent(EnglishCompositionMainActivity.this,EnglishCompositionSearchActivity.class);
            // The query list is copied into an array at tap time, so its contents depend on
            // whether the request has already filled hotQueries.
            intent.putExtra("hot_query_list",hotQueries.toArray(new String[hotQueries.size()]));
            startActivity(intent);
         }
      });
      searchBarHelper = new SearchBarMarginHelper(searchBar);

      hotListView = (CustomListView) findViewById(R.id.list_view_hot_composition);
      compositions = new ArrayList<Composition>();
      adapter = new CompositionAdapter(this,compositions);
      hotListView.setAdapter(adapter);
      hotListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The position indexes compositions directly because no header views are added to the
            // list; an item that is neither a CompositionPaper nor a CollectionItem is ignored.
            Composition item = compositions.get(i);
            if(item instanceof CompositionPaper){
               CompositionPaper paper = (CompositionPaper) item;
               openCompositionDetail(paper.id, paper.url);
            }else if(item instanceof CollectionItem){
               CollectionItem collection = (CollectionItem) item;
               openCompositionDetail(collection.id, collection.url);
            }

         }
      });

      setTagClickListeners();

   }

   private void showState(int state){
      switch(state){
         case STATE_LOADING:
            loadingView.setVisibility(View.VISIBLE);
            normalLayout.setVisibility(View.GONE);
            // Starting the animation only in the loading state and stopping it when content shows
            // keeps it from running while hidden.
            loadingView.startLoading();
         break;
         case STATE_NORMAL:
            loadingView.setVisibility(View.GONE);
            normalLayout.setVisibility(View.VISIBLE);
            loadingView.stopLoading();
         break;
      }
   }

   // Shrinks the action bar and fades its controls as the content scrolls up
   private void updateTitleBar(int oldt, int t){
      // Repeated callbacks with the same vertical offset do nothing.
      if(oldt != t){
         // Halving the offset makes the header collapse at half the scroll speed: t = 60px gives
         // scroll = 30px, so the header becomes dpToPx(108) - 30 pixels tall and the search bar
         // margin dpToPx(58) - 30. Once scroll exceeds SCROLL_RANGE, the fixed collapsed sizes are
         // used.
         int scroll = t/2;
         if(scroll <= SCROLL_RANGE && scroll >= 0) {
            searchBarHelper.setTopMargin(LejentUtils.dpToPx(58) - scroll);
            actionBarLayout.getLayoutParams().height = LejentUtils.dpToPx(108) - scroll;
            actionBarLayout.requestLayout();
         }else if(scroll < 0){
            searchBarHelper.setTopMargin(LejentUtils.dpToPx(58));
            actionBarLayout.getLayoutParams().height = LejentUtils.dpToPx(108);
            actionBarLayout.requestLayout();
         }else{
            searchBarHelper.setTopMargin(LejentUtils.dpToPx(10));
            actionBarLayout.getLayoutParams().height = LejentUtils.dpToPx(60);
            actionBarLayout.requestLayout();
         }
         // The fade follows the same scroll value: at half of SCROLL_RANGE, alpha is 0.5 and the
         // controls are half transparent; above the range they are hidden with GONE.
         float alpha = ((float) scroll)/SCROLL_RANGE;
         if(alpha <= 1f && alpha>=0f){
            // View.setAlpha exists only from API 11, so older devices only toggle visibility.
            if(Build.VERSION.SDK_INT>=11) {
               titleView.setAlpha(1.0f - alpha);
            }
            titleView.setVisibility(View.VISIBLE);
            if(Build.VERSION.SDK_INT>=11) {
               backButton.setAlpha(1.0f - alpha);
            }
            backButton.setVisibility(View.VISIBLE);
            if(Build.VERSION.SDK_INT>=11) {
               rightTextView.setAlpha(1.0f - alpha);
            }
            rightTextView.setVisibility(View.VISIBLE);

         }else if(alpha < 0) {
            if(Build.VERSION.SDK_INT>=11) {
               titleView.setAlpha(1.0f);
            }
            titleView.setVisibility(View.VISIBLE);
            if(Build.VERSION.SDK_INT>=11) {
               backButton.setAlpha(1.0f);
            }
            backButton.setVisibility(View.VISIBLE);
            if(Build.VERSION.SDK_INT>=11) {
               rightTextView.setAlpha(1.0f);
            }
            rightTextView.setVisibility(View.VISIBLE);
         }else{
            if(Build.VERSION.SDK_INT>=11){
               titleView.setAlpha(0.0f);
            }
            titleView.setVisibility(View.GONE);
            if(Build.VERSION.SDK_INT>=11){
               backButton.setAlpha(0.0f);
            }
            backButton.setVisibility(View.GONE);
            if(Build.VERSION.SDK_INT>=11){
               rightTextView.setAlpha(0.0f);
            }
            rightTextView.setVisibility(View.GONE);
         }
      }
   }


   /**
    * The cast assumes the search bar sits in a FrameLayout. Each setter writes only when the value
    * changes and re-applies the params so the bar is laid out again; params created here because
    * none existed take effect on the first change.
    */
   class SearchBarMarginHelper{
      private SearchBar searchBar;
      private FrameLayout.LayoutParams layoutParams;

      public SearchBarMarginHelper(SearchBar searchBar){
         this.searchBar = searchBar;
         layoutParams = (FrameLayout.LayoutParams) searchBar.getLayoutParams();
         if(layoutParams == null){
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         }
      }

      public int getTopMargin(){
         return layoutParams.topMargin;
      }

      public void setTopMargin(int topMargin){
         if(topMargin != layoutParams.topMargin) {
            layoutParams.topMargin = topMargin;
            searchBar.setLayoutParams(layoutParams);
         }
      }

      public int getRightMargin(){
         return layoutParams.rightMargin;
      }

      public void setLeftMargin(int leftMargin){
         if(leftMargin != layoutParams.leftMargin) {
            layoutParams.leftMargin = leftMargin;
            searchBar.setLayoutParams(layoutParams);
         }
      }

      public void setRightMargin(int rightMargin){
         if(rightMargin != layoutParams.rightMargin) {
            layoutParams.rightMargin = rightMargin;
            searchBar.setLayoutParams(layoutParams);
         }
      }
   }

   private void openCompositionDetail(String compositionId, String compositionUrl) {
      Intent intent = new Intent(this, EnglishCompositionDetailActivity.class);
      intent.putExtra("composition_id", compositionId);
      intent.putExtra("composition_url", compositionUrl);
      // The detail screen receives the id, URL and a fixed type value of 1.
      intent.putExtra("composition_type", 1);
      startActivity(intent);
   }

   private void setTagClickListeners() {
      // Both tags share the activity's onClick, which picks the target by view id.
      findViewById(R.id.tag_1).setOnClickListener(this);
      findViewById(R.id.tag_2).setOnClickListener(this);
   }

   private void startLoadingHotPapers() {
      // Only a successful, status-0 response switches back to the content; every failure path
      // shows a toast and leaves the loading view in place.
      showState(STATE_LOADING);
      requestHotPapers();
   }

   private void requestHotPapers() {
      NetworkManager2.getInstance().getHotPapersEn(new Response.Listener<String>() {
         @Override
         public void onResponse(String s) {
            try {
               JSONObject jsonObject = new JSONObject(s);
               JSONObject meta = jsonObject.optJSONObject("meta");
               // A missing status defaults to 1000, so only an explicit 0 counts as success; a
               // missing meta object throws inside the try and reaches the catch toast.
               int status = meta.optInt("status", 1000);
               if (status == 0) {
                  JSONObject data = jsonObject.optJSONObject("data");
                  List<Composition> hots = Composition.parseList(data.optJSONArray("hot_paper"));
                  if (hots != null && !hots.isEmpty()) {
                     // Parsed papers are appended to whatever the list already holds rather than
                     // replacing it.
                     compositions.addAll(hots);
                  }

                  JSONArray queryArray = data.optJSONArray("hot_query");
                  // Queries, unlike papers, are cleared first, so each successful response
                  // replaces them.
                  hotQueries.clear();
                  for (int i = 0; i < queryArray.length(); i++) {
                     hotQueries.add(queryArray.getString(i));
                  }
                  // Notified after both lists are updated, so the list redraws once with the new
                  // papers.
                  adapter.notifyDataSetChanged();
                  showState(STATE_NORMAL);
               } else {
                  ToastUtil.show("热门文章获取失败,请检查网络后重试");
               }
            } catch (Exception e) {
               ToastUtil.show("热门文章获取失败,请检查网络后重试");
            }


         }
      }, new Response.ErrorListener() {
         @Override
         public void onErrorResponse(VolleyError volleyError) {
            ToastUtil.show("热门文章获取失败,请检查网络后重试");
         }
      });

   }

   @Override
   protected int getLayoutId() {
      return R.layout.activity_english_composition_main;
   }

   @Override
   public void onAttachedToWindow() {
      super.onAttachedToWindow();
      // Resets the scroll position on attach so the screen opens at the top.
      scrollView.scrollTo(0, 0);
   }

   @Override
   public void onClick(View view) {
      // This default target is used for any id other than tag_1 and tag_2; setTagClickListeners
      // registers only those two views, so it is reached only if other views are given this
      // listener.
      Intent intent = new Intent(this, EnglishSpecialCompositionActivity.class);
      switch (view.getId()) {
         case R.id.tag_1:
            intent = new Intent(this, EnglishTemplateListActivity.class);
            break;
         case R.id.tag_2:
            intent = new Intent(this, EnglishProverbActivity.class);
            break;
         default:
            break;
      }
      startActivity(intent);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState){
      // initContentView must run before startLoadingHotPapers, because showState and the network
      // callback use the views and the adapter it creates.
      super.onCreate(savedInstanceState);
      hideActionBar();
      setStatusBarHoldView(findViewById(R.id.statusbar_composition));
      initContentView();
      startLoadingHotPapers();
   }
}
