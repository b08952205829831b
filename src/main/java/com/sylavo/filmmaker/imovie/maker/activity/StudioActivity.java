/*
 * Shows the user's saved videos in a two-column grid, loading the list on a background thread and
 * building the adapter on the UI thread. objectList is shared with AdmobStudioAdListener, which
 * may insert an Integer marker at index 1 for an ad cell, so it mixes VideoItemInfo entries with
 * that marker. Play, share and delete actions come back from the adapter through a listener; ad
 * loading starts only after the adapter is set and only when there are videos and a network
 * connection.
 */
package com.sylavo.filmmaker.imovie.maker.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.application.RightVideoApplication;
import com.sylavo.filmmaker.imovie.maker.utils.StudioInfoProvider;
import com.sylavo.filmmaker.imovie.maker.widgets.adapters.StudioAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.core.VideoItemInfo;
import mobi.alriro.ffplayerlib.utils.VideoIconPool;
import mobi.alriro.lib.activity.FragmentActivityTemplate;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;
import mobi.alriro.lib.sysutillib.SysInfoUtil;

public class StudioActivity extends FragmentActivityTemplate {

	private RecyclerView recyclerView;
	private GridLayoutManager layoutManager;
	private StudioInfoProvider studioInfoProvider;
	private List<VideoItemInfo> infoList;
	private int iconSize;
	private TextView noFileText;

	/**
	 * Created during construction on the UI thread, so posts from the loader thread run on the
	 * main looper where views can be touched.
	 */
	private Handler handler = new Handler();

	/**
	 * Holds VideoItemInfo items plus, at most at index 1, the Integer ad marker; the adapter is
	 * built on this same list, so changes need notifyDataSetChanged.
	 */
	List<Object> objectList = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mystudio);
		TextView logoText = (TextView)findViewById(R.id.studio_logo_text);
		logoText.setTypeface(RightVideoApplication.TextFont);

		// Two columns share the width minus 30 dp; for example a 1080 px screen where 30 dp is 90
		// px gives (1080 - 90) / 2 = 495 px.
		iconSize = (ScreenInfoUtil.screenWidth(StudioActivity.this)- ScreenInfoUtil.dip2px(this,30))/2;
		noFileText = (TextView) findViewById(R.id.studio_no_file_text);

		findViewById(R.id.studio_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		layoutManager = new GridLayoutManager(this,2);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, ScreenInfoUtil.dip2px(this,10)));

		studioInfoProvider = new StudioInfoProvider(this);
		// Reading the video list off the UI thread, then posting runnable, means infoList is only
		// read after getList has returned.
		new Thread(){
			@Override
			public void run() {
				infoList = studioInfoProvider.getList();
				handler.post(runnable);
			}
		}.start();

	}

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// An empty list only shows the "no file" text, so no adapter is created and no ad is
			// requested.
			if(infoList.size() < 1){
				noFileText.setVisibility(View.VISIBLE);
			}else{
				noFileText.setVisibility(View.GONE);
				for (int i = 0; i < infoList.size(); i++) {
					objectList.add(infoList.get(i));
				}
				studioAdapter = new StudioAdapter(StudioActivity.this,objectList);
				studioAdapter.setListener(new StudioAdapter.StudioAdapterListener() {
					@Override
					public void onPlayBtnClick(VideoItemInfo itemInfo) {
						if (itemInfo.isVideo()) {
							Intent mIntent = new Intent(Intent.ACTION_VIEW);
							if (itemInfo != null) {
								File file = new File(itemInfo.getPath());
								try {
									Uri imageUri = FileProvider.getUriForFile(StudioActivity.this,getPackageName(), file);
									// Below API 23 a plain file Uri replaces the FileProvider one;
									// the FileProvider authority is the package name.
									if (Build.VERSION.SDK_INT < 23) {
										imageUri = Uri.fromFile(file);
									}
									mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									mIntent.setDataAndType(imageUri, "video/*");
									startActivity(mIntent);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}

					@Override
					public void onDelBtnClick(VideoItemInfo itemInfo, int position) {
						// Position is checked against the current list, because deletions and ad
						// insertion shift indexes.
						if(objectList.size() > position){
							if(itemInfo != null) {
								studioInfoProvider.deleteVideoItemInfo(itemInfo);
								// Deleting the first video needs care because the ad marker must
								// stay at index 1.
								if (position == 0) {
									if (objectList.size() > 1) {
										if (objectList.get(1) instanceof VideoItemInfo) {
											objectList.remove(position);
										} else {
											// Example: [A, ad, B, C] becomes [A, B, C] after
											// removing the marker, then [B, C], then [B, ad, C],
											// keeping the ad second.
											if (objectList.size() > 2) {
												objectList.remove(1);
												objectList.remove(position);
												objectList.add(1, 1);
											} else {
												objectList.remove(1);
												objectList.remove(position);
												noFileText.setVisibility(View.VISIBLE);
											}

										}
									} else {
										objectList.remove(position);
										noFileText.setVisibility(View.VISIBLE);
									}
								} else {
									// Positions after 0 are removed directly; the marker at index
									// 1 is not shifted by this.
									objectList.remove(position);
								}
								studioAdapter.notifyDataSetChanged();
							}
						}
					}

					@Override
					public void onShareBtnClick(VideoItemInfo itemInfo) {
						try {
							File f = new File(itemInfo.getPath());
							Uri uri = FileProvider.getUriForFile(StudioActivity.this,getPackageName(), f);
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("video/*");
							shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
							startActivity(shareIntent);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
				recyclerView.setAdapter(studioAdapter);
				callShowAd();
			}
		}
	};

	StudioAdapter studioAdapter;



	/**
	 * Splits the spacing between columns so every cell gets equal width and outer gaps match inner
	 * ones.
	 */
	public static class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {


		private int spacing;
		private int spanCount;

		public GridSpacingItemDecoration(int spanCount, int spacing) {
			this.spanCount = spanCount;
			this.spacing = spacing;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			int position = parent.getChildAdapterPosition(view); // item position
			int column = position % spanCount; // item column

			// With 2 columns and spacing 10, column 0 gets left 10 and right 5, column 1 gets left
			// 5 and right 10, so each gap between or beside cells is 10.
			outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
			outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

			// Only the first row gets a top gap; other rows take theirs from the bottom gap of the
			// row above.
			if (position < spanCount) { // top edge
				outRect.top = spacing;
			}
			outRect.bottom = spacing; // item bottom
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The adapter exists only when videos were shown, so the shared icon pool is cleared only
		// in that case.
		if(studioAdapter != null){
			VideoIconPool pool = VideoIconPool.getSingleton();
			pool.clear();
		}
	}

	private void callShowAd(){
		if(infoList == null){
			return;
		}
		if(infoList.size()<=0){
			return;
		}

		if(!SysInfoUtil.isConnectingToInternet(this)) {
			return;
		}
		// AdMob is chosen when the app set isChina at startup; otherwise Facebook is tried first.
		if(SysConfig.isChina) {
			loadAdmobNormalAd();
		}else {
			loadFacebookNativeAd();
		}

	}

	private void loadFacebookNativeAd(){


	}

	// Called once a Facebook native ad has loaded.
	void showFacebookNativeAd(NativeAd nativeAd) {

	}

	final void loadAdmobNormalAd() {

	}

}
