/*
 * Shows a scanned geographic location: the result-type icon, a coordinate line that is always
 * present, and an optional query field. setResult must be called after construction to read the
 * GeoParsedResult from the handler and build the content. Two buttons then pass the location back
 * to the handler, one as the result's geo URI and one as raw latitude and longitude.
 */
package com.teltavik.scanner.result.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.client.result.GeoParsedResult;
import com.teltavik.scanner.R;
import com.teltavik.scanner.result.GeoResultHandler;
import com.teltavik.scanner.utils.IconUtils;

public class GeolocationResultView extends RelativeLayout{

	private RelativeLayout.LayoutParams MATCH_PARENT_LAYOUT = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	private RelativeLayout.LayoutParams WRAP_CONTENT_LAYOUT = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

	private Context mContext;
	private LayoutInflater mInflater;
	private RelativeLayout mParentView;
	private LinearLayout mContentView;

	private GeoParsedResult mResult;
	private GeoResultHandler mHandler;

	/**
	 * Creates the filling parent layout and the vertical, left-margined content column that
	 * setResult appends to; the margin leaves room for the icon.
	 */
	public GeolocationResultView(Context context) {
		super(context);
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mParentView = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentParams.setMargins(getResources().getDimensionPixelSize(R.dimen.teltavik_result_content_view_margin_left), 0, 0, 0);

		mContentView = new LinearLayout(getContext());
		mContentView.setOrientation(LinearLayout.VERTICAL);
		
		mParentView.addView(mContentView, contentParams);
		addView(mParentView,parentParams);
	}
	
	/**
	 * Casts the handler's result to GeoParsedResult, failing with ClassCastException for other
	 * types. The coordinate field is always added first, the query only when non-empty, then the
	 * buttons; each call appends again without clearing.
	 */
	public void setResult(GeoResultHandler aHandler){
		this.mHandler = aHandler;
		this.mResult = (GeoParsedResult)aHandler.getResult();
		
		ImageView img = new ImageView(getContext());
		img.setImageResource(IconUtils.getIconRes(mResult.getType()));
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.teltavik_result_icon_size), getResources().getDimensionPixelSize(R.dimen.teltavik_result_icon_size));
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mParentView.addView(img,lp);
		
		setCoordinate();
		setQuery();
		
		setActions();
	}
	
	private boolean hasQuery(){
		return mResult.getQuery() != null && !mResult.getQuery().isEmpty();
	}
	
	/**
	 * Unlike the other fields this one has no presence check, since latitude and longitude are
	 * always read.
	 */
	private void setCoordinate(){
		LinearLayout parent = (LinearLayout) mInflater.inflate(R.layout.field_layout, null);
		parent.setOrientation(LinearLayout.VERTICAL);
		 
		TextView title = new TextView(getContext());
		title.setText(R.string.geo_coordinate);
		title.setTextAppearance(getContext(), R.style.FieldTitle);
		parent.addView(title,MATCH_PARENT_LAYOUT);
		
		TextView name = new TextView(getContext());
		// Joins label resources and numbers with no extra spacing: with labels L1 and L2, latitude
		// 48.1 and longitude 11.5 the text is L1 + "48.1, " + L2 + "11.5". The doubles use Java's
		// default text form, so 48 prints as "48.0".
		String value = 	new StringBuilder(getResources().getString(R.string.geo_latitude)).append(mResult.getLatitude())
						.append(", ").append(getResources().getString(R.string.geo_longitude)).append(mResult.getLongitude()).toString();
		name.setText(value);
		name.setTextAppearance(getContext(),R.style.Field);
		parent.addView(name,MATCH_PARENT_LAYOUT);
		mContentView.addView(parent,MATCH_PARENT_LAYOUT);
	}
	
	/**
	 * Skipped when the query is null or empty; otherwise built with the same title-and-value
	 * pattern as the coordinate.
	 */
	private void setQuery(){
		if(hasQuery()){
			LinearLayout parent = (LinearLayout) mInflater.inflate(R.layout.field_layout, null);
			parent.setOrientation(LinearLayout.VERTICAL);
			 
			TextView title = new TextView(getContext());
			title.setText(R.string.geo_query);
			title.setTextAppearance(getContext(), R.style.FieldTitle);
			parent.addView(title,MATCH_PARENT_LAYOUT);
			
			TextView name = new TextView(getContext());
			name.setText(mResult.getQuery());
			name.setTextAppearance(getContext(),R.style.Field);
			parent.addView(name,MATCH_PARENT_LAYOUT);
			mContentView.addView(parent,MATCH_PARENT_LAYOUT);
		}
	}
	
	/**
	 * The map button passes the result's geo URI, while the directions button passes latitude and
	 * longitude as numbers; both read mResult when clicked.
	 */
	private void setActions(){
		Button displayOnMapBtn = (Button)mInflater.inflate(R.layout.action_btn_layout, null);
		displayOnMapBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mHandler.openMap(mResult.getGeoURI());
			}
		});
		displayOnMapBtn.setText(R.string.geo_action_display_on_map);
		mContentView.addView(displayOnMapBtn,MATCH_PARENT_LAYOUT);
		
		Button getDirectionBtn = (Button)mInflater.inflate(R.layout.action_btn_layout, null);
		getDirectionBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mHandler.getDirections(mResult.getLatitude(), mResult.getLongitude());
			}
		});
		getDirectionBtn.setText(R.string.geo_action_get_direction);
		mContentView.addView(getDirectionBtn,MATCH_PARENT_LAYOUT);
	}
	
}
