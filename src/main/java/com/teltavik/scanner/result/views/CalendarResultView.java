/*
 * Shows a scanned calendar event as a vertical list of labelled fields, with the result-type icon
 * pinned to the top-left and the field column shifted right by a margin. The constructor builds
 * only the empty containers; setResult must then be called to read the CalendarParsedResult from
 * the handler and fill them. Each field is added only when its value is present, in a fixed order,
 * and a final button sends the event's values back to the handler to create a calendar entry.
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

import com.google.zxing.client.result.CalendarParsedResult;
import com.teltavik.scanner.R;
import com.teltavik.scanner.result.CalendarResultHandler;
import com.teltavik.scanner.utils.IconUtils;
import com.teltavik.scanner.utils.StringUtils;

public class CalendarResultView extends RelativeLayout{

	/**
	 * One params instance (full width, wrapped height) is passed to every field and button added
	 * below, so changing it affects them all.
	 */
	private RelativeLayout.LayoutParams MATCH_PARENT_LAYOUT = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	private RelativeLayout.LayoutParams WRAP_CONTENT_LAYOUT = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	
	private Context mContext;
	private LayoutInflater mInflater;
	private RelativeLayout mParentView;
	private LinearLayout mContentView;
	

	private CalendarParsedResult mResult;
	private CalendarResultHandler mHandler;
	
	/**
	 * Creates mParentView to fill this view and, inside it, the vertical mContentView that every
	 * field and button is appended to.
	 */
	public CalendarResultView(Context context) {
		super(context);
		this.mContext = context;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mParentView = new RelativeLayout(getContext());
		
		RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The left margin keeps the field column clear of the icon, which setResult later pins to
		// the same parent's top-left corner.
		contentParams.setMargins(getResources().getDimensionPixelSize(R.dimen.teltavik_result_content_view_margin_left), 0, 0, 0);
		
		mContentView = new LinearLayout(getContext());
		mContentView.setOrientation(LinearLayout.VERTICAL);
		
		mParentView.addView(mContentView, contentParams);
		addView(mParentView,parentParams);
	}
	
	/**
	 * Casts the handler's result to CalendarParsedResult, so a handler holding any other result
	 * type fails here with ClassCastException. The call order fixes the on-screen order: summary,
	 * start, end, location, organizer, attendees, description, then the button. Nothing is removed
	 * first, so a second call appends a second icon and set of fields.
	 */
	public void setResult(CalendarResultHandler aHandler){
		this.mHandler = aHandler;
		this.mResult = (CalendarParsedResult)aHandler.getResult();
		
		ImageView img = new ImageView(getContext());
		img.setImageResource(IconUtils.getIconRes(mResult.getType()));

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.teltavik_result_icon_size), getResources().getDimensionPixelSize(R.dimen.teltavik_result_icon_size));
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// Added after mContentView, so the icon is drawn on top of it; its width and height both
		// come from the same icon-size dimension.
		mParentView.addView(img,lp);
		
		setCalendarSummary();
		setCalendarStart();
		setCalendarEnd();
		setCalendarLocation();
		setCalendarOrganizer();
		setCalendarAttendees();
		setCalendarDescription();
		
		setActions();
	}
	
	private boolean hasSummary(){
		return mResult.getSummary() != null && !mResult.getSummary().isEmpty();
	}
	
	private boolean hasStart(){
		return mResult.getStart() != null;
	}
	
	private boolean hasEnd(){
		return mResult.getEnd() != null;
	}
	
	private boolean hasLocation(){
		return mResult.getLocation() != null && !mResult.getLocation().isEmpty();
	}
	
	private boolean hasOrganizer(){
		return mResult.getOrganizer() != null && !mResult.getOrganizer().isEmpty();
	}
	
	private boolean hasAttendees(){
		// Only the first entry is checked: with attendees {"A", ""} this is true, and
		// setCalendarAttendees then renders both entries, the empty one included.
		return mResult.getAttendees()!=null && mResult.getAttendees().length > 0 && mResult.getAttendees()[0] != null && !mResult.getAttendees()[0].isEmpty();
	}
	
	private boolean hasDescription(){
		return mResult.getDescription() != null && !mResult.getDescription().isEmpty();
	}
	
	/**
	 * Each field follows the same pattern: inflate field_layout, force it vertical, add a
	 * FieldTitle-styled label, then a Field-styled value, and append the group to mContentView.
	 * Here a null or empty summary adds nothing.
	 */
	private void setCalendarSummary(){
		if(hasSummary()){
			LinearLayout parent = (LinearLayout) mInflater.inflate(R.layout.field_layout, null);
			parent.setOrientation(LinearLayout.VERTICAL);
			 
			TextView title = new TextView(getContext());
			title.setText(R.string.calendar_summary);
			title.setTextAppearance(getContext(), R.style.FieldTitle);
			parent.addView(title,MATCH_PARENT_LAYOUT);
			
			TextView name = new TextView(getContext());
			name.setText(mResult.getSummary());
			name.setTextAppearance(getContext(),R.style.Field);
			parent.addView(name,MATCH_PARENT_LAYOUT);
			mContentView.addView(parent,MATCH_PARENT_LAYOUT);
		}
	}
	
	private void setCalendarStart(){
		if(hasStart()){
			LinearLayout parent = (LinearLayout) mInflater.inflate(R.layout.field_layout, null);
			parent.setOrientation(LinearLayout.VERTICAL);
			 
			TextView title = new TextView(getContext());
			title.setText(R.string.calendar_start);
			title.setTextAppearance(getContext(), R.style.FieldTitle);
			parent.addView(title,MATCH_PARENT_LAYOUT);
			
			TextView name = new TextView(getContext());
			// Only nullness is checked for dates; the Date is turned into display text by
			// StringUtils.getReadableDate using this view's context.
			name.setText(StringUtils.getReadableDate(getContext(),mResult.getStart()));
			name.setTextAppearance(getContext(),R.style.Field);
			parent.addView(name,MATCH_PARENT_LAYOUT);
			mContentView.addView(parent,MATCH_PARENT_LAYOUT);
		}
	}
	
	private void setCalendarEnd(){
		if(hasEnd()){
			LinearLayout parent = (LinearLayout) mInflater.inflate(R.layout.field_layout, null);
			parent.setOrientation(LinearLayout.VERTICAL);
			 
			TextView title = new TextView(getContext());
			title.setText(R.string.calendar_end);
			title.setTextAppearance(getContext(), R.style.FieldTitle);
			parent.addView(title,MATCH_PARENT_LAYOUT);
			
			TextView name = new TextView(getContext());
			name.setText(StringUtils.getReadableDate(getContext(),mResult.getEnd()));
			name.setTextAppearance(getContext(),R.style.Field);
			parent.addView(name,MATCH_PARENT_LAYOUT);
			mContentView.addView(parent,MATCH_PARENT_LAYOUT);
		}
	}
	
	private void setCalendarLocation(){
		if(hasLocation()){
			LinearLayout parent = (LinearLayout) mInflater.inflate(R.layout.field_layout, null);
			parent.setOrientation(LinearLayout.VERTICAL);
			 
			TextView title = new TextView(getContext());
			title.setText(R.string.calendar_location);
			title.setTextAppearance(getContext(), R.style.FieldTitle);
			parent.addView(title,MATCH_PARENT_LAYOUT);
			
			TextView name = new TextView(getContext());
			name.setText(mResult.getLocation());
			name.setTextAppearance(getContext(),R.style.Field);
			parent.addView(name,MATCH_PARENT_LAYOUT);
			mContentView.addView(parent,MATCH_PARENT_LAYOUT);
		}
	}
	
	private void setCalendarOrganizer(){
		if(hasOrganizer()){
			LinearLayout parent = (LinearLayout) mInflater.inflate(R.layout.field_layout, null);
			parent.setOrientation(LinearLayout.VERTICAL);
			 
			TextView title = new TextView(getContext());
			title.setText(R.string.calendar_organizer);
			title.setTextAppearance(getContext(), R.style.FieldTitle);
			parent.addView(title,MATCH_PARENT_LAYOUT);
			
			TextView name = new TextView(getContext());
			name.setText(mResult.getOrganizer());
			name.setTextAppearance(getContext(),R.style.Field);
			parent.addView(name,MATCH_PARENT_LAYOUT);
			mContentView.addView(parent,MATCH_PARENT_LAYOUT);
		}
	}
	
	/**
	 * Differs from the other fields: the label sits in an inflated field_title_layout, aligned to
	 * its left edge, and each attendee gets its own horizontal row below it.
	 */
	private void setCalendarAttendees(){
		if(hasAttendees()){
			LinearLayout parent = (LinearLayout) mInflater.inflate(R.layout.field_layout, null);
			parent.setOrientation(LinearLayout.VERTICAL);
			
			RelativeLayout titleLayout = (RelativeLayout) mInflater.inflate(R.layout.field_title_layout, null);
			
			RelativeLayout.LayoutParams leftAlignedParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			leftAlignedParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			
			RelativeLayout.LayoutParams rightAlignedParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rightAlignedParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			 
			TextView title = new TextView(getContext());
			title.setText(R.string.calendar_attendees);
			title.setTextAppearance(getContext(), R.style.FieldTitle);
					
			titleLayout.addView(title,leftAlignedParams);
			
			parent.addView(titleLayout,MATCH_PARENT_LAYOUT);
			
			// Walks the whole array, not just the first entry that hasAttendees checked.
			for(int i=0;i<mResult.getAttendees().length;i++){
				LinearLayout fieldLayout = new LinearLayout(getContext());
				fieldLayout.setOrientation(LinearLayout.HORIZONTAL);
				
				TextView name = new TextView(getContext());
				name.setText(mResult.getAttendees()[i]);
				name.setTextAppearance(getContext(), R.style.Field);
				fieldLayout.addView(name,WRAP_CONTENT_LAYOUT);
				
				parent.addView(fieldLayout,MATCH_PARENT_LAYOUT);
			}
			
			mContentView.addView(parent,MATCH_PARENT_LAYOUT);
		}
	}
	
	private void setCalendarDescription(){
		if(hasDescription()){
			LinearLayout parent = (LinearLayout) mInflater.inflate(R.layout.field_layout, null);
			parent.setOrientation(LinearLayout.VERTICAL);
			 
			TextView title = new TextView(getContext());
			title.setText(R.string.calendar_description);
			title.setTextAppearance(getContext(), R.style.FieldTitle);
			parent.addView(title,MATCH_PARENT_LAYOUT);
			
			TextView name = new TextView(getContext());
			name.setText(mResult.getDescription());
			name.setTextAppearance(getContext(),R.style.Field);
			parent.addView(name,MATCH_PARENT_LAYOUT);
			mContentView.addView(parent,MATCH_PARENT_LAYOUT);
		}
	}
	
	/**
	 * Adds the button last so it appears under every field; the listener reads mResult when
	 * clicked, not when the button is built.
	 */
	private void setActions(){
		Button addEventBtn = (Button)mInflater.inflate(R.layout.action_btn_layout, null);
		addEventBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Folds the organizer into the description passed to the handler. With description
				// "Agenda" and organizer "Chair" it becomes "Agenda\nChair"; with no description
				// it becomes "Chair"; with no organizer the description stays as is, possibly
				// null.
				String	description = mResult.getDescription();
				String organizer = mResult.getOrganizer();
				if (organizer != null) 
				{
					if (description == null) 
					{
						description = organizer;
					} 
					else 
					{
						description = new StringBuilder(description).append('\n').append(organizer).toString();
					}
				}
				// Summary, start, end, location and the attendees array are passed exactly as
				// parsed, along with the all-day flag for the start; only the description is
				// altered.
				mHandler.addCalendarEvent(mResult.getSummary(), mResult.getStart(),mResult.isStartAllDay(), mResult.getEnd(), mResult.getLocation(), description, mResult.getAttendees());
			}
		});
		addEventBtn.setText(R.string.calendar_action_add);
		mContentView.addView(addEventBtn,MATCH_PARENT_LAYOUT);
	}
	
}
