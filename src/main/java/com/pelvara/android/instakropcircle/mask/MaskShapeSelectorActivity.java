/*
 * Shows the available cover shapes in a grid and reports the user's pick. onCreate chooses the
 * standard or pro layout from the application's pro flag and sizes square cells from the screen
 * width. On a tap it stores the grid position on the application object, sets RESULT_OK and
 * finishes, so the result itself carries no data. The standard path also wires a store-link button
 * and loads a banner ad. The adapter rechecks the same pro flag to choose between the standard and
 * pro icon and title tables, which keeps grid positions aligned with the stored index.
 */
package com.pelvara.android.instakropcircle.mask;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.droidfu.support.DisplaySupport;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.pelvara.android.instakropcircle.MagCoverApplication;
import com.pelvara.android.instakropcircle.constant.MagCoverConstant;
import com.pelvara.android.instakropcircle.editor.MagCoverEditorActivity;
import com.pelvara.android.magcover.R;

public class MaskShapeSelectorActivity extends AppCompatActivity {
	
	MagCoverApplication app;
	GridView gvShapeSelector;
	/**
	 * Cell side in pixels; it is set in onCreate before the adapter is attached, which getView
	 * relies on.
	 */
	int mCellWidth = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MagCoverApplication)getApplication();
		if(!app.isAppPro()){
			setContentView(R.layout.activity_shape);
			Button btnGetMore = (Button)findViewById(R.id.button_getmore);
			btnGetMore.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					startActivity(new Intent(
							Intent.ACTION_VIEW, Uri
									.parse("market://details?id=com.pelvara.android.magcoverpro")));
				}
				
			});
		}else{
			setContentView(R.layout.activity_shapepro);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Width in pixels; multiplying before dividing keeps integer precision, e.g. 1080 * 5 / 12
		// = 450 px per cell.
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		if(screenWidth>0){
			mCellWidth = screenWidth*5/12;
		}else{
			// A non-positive width falls back to 320 dp converted to pixels, then takes the same
			// 5/12 share.
			mCellWidth = DisplaySupport.dipToPx(this, 320)*5/12;
		}
		gvShapeSelector = (GridView)findViewById(R.id.gridview_shape_selector);

		ShapeSelectorAdapter adapter = new ShapeSelectorAdapter(this);
		gvShapeSelector.setAdapter(adapter);
		gvShapeSelector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				((MagCoverApplication)getApplication()).setSShapeIndex(position);
				// The position is saved on the application before finishing; its meaning depends
				// on whether the standard or pro tables were shown.
				setResult(RESULT_OK);
				finish();
			}
		});
		
        if(!app.isAppPro()){
    		RelativeLayout adLayout = (RelativeLayout)findViewById(R.id.layout_ads);
        	String publisherID = MagCoverEditorActivity.getMetaData(this, MagCoverEditorActivity.ADMOB_PUBLISHER_ID);
    		// The banner strip is 90 dp tall on tablets and 50 dp otherwise.
    		if(getResources().getBoolean(R.bool.isTablet)){
    			adLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplaySupport.dipToPx(this, 90)));
    		}else{
    			adLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplaySupport.dipToPx(this, 50)));
    		}
    		// The banner is created in code and centred in the container sized above; the smart
    		// banner size lets the ad fill the available width.
    		AdView adView = new AdView(this);
    		adView.setAdUnitId(publisherID);
    		adView.setAdSize(AdSize.SMART_BANNER);
    		RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(
    				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    		adLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    		adLayout.addView(adView, adLayoutParams);

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation just closes the screen with no result set; every item, home or not, is
		// reported as handled.
		if(item.getItemId()==android.R.id.home){
			finish();
		}
		return true;
	}

	class ShapeSelectorAdapter extends BaseAdapter {

		Context mContext;

		public ShapeSelectorAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			// The count must match the tables getView reads, so both branch on the same flag:
			// eleven standard cells or twenty pro cells.
			if(!app.isAppPro()){
				return MagCoverConstant.shapeIconArr.length;
			}else{
				return MagCoverConstant.shapeProIconArr.length;
			}
			
		}

		@Override
		public Object getItem(int position) {
			// The click listener uses only the position, so items and IDs are never needed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout rl;
			ImageView iv ;
			TextView tv ;
			if(convertView==null){
				// A new cell is a square with the icon filling it and a caption strip pinned to
				// the bottom edge.
				rl = new RelativeLayout(mContext);
				iv = new ImageView(mContext);
				tv = new TextView(mContext);
				rl.addView(iv, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				rLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				rl.addView(tv, rLayoutParams);
			}else{
				rl = (RelativeLayout)convertView;
				iv = null;
				tv = null;
				// A recycled cell always comes from this adapter, so its two children are found
				// again by type instead of through a view holder.
				for(int i=0;i<rl.getChildCount();i++){
					if(rl.getChildAt(i) instanceof ImageView){
						iv = (ImageView)rl.getChildAt(i);
					}else if(rl.getChildAt(i) instanceof TextView){
						tv = (TextView)rl.getChildAt(i);
					}
				}
			}
			// Size is set on every call, recycled cells included, so every cell follows
			// mCellWidth.
			rl.setLayoutParams(new GridView.LayoutParams(mCellWidth, mCellWidth));
			// The caption background is white with alpha 0x88, about half opaque, so the shape
			// shows through the text strip.
			tv.setBackgroundColor(Color.parseColor("#88ffffff"));
			tv.setTextColor(Color.BLACK);
			if(!app.isAppPro()){
				// The icon is set as the background, so it stretches to the square cell instead of
				// keeping its aspect ratio.
				iv.setBackgroundResource(MagCoverConstant.shapeIconArr[position]);
				tv.setText(MagCoverConstant.textArr[position]);
			}else{
				iv.setBackgroundResource(MagCoverConstant.shapeProIconArr[position]);
				tv.setText(MagCoverConstant.textProArr[position]);
			}
			return rl;
		}

	}

}
