/*
 * Shows a scanned e-mail address result as labelled fields beside the result-type icon, then
 * offers two buttons. The constructor builds the empty containers and setResult fills them from
 * the EmailAddressParsedResult held by the handler. Address, subject and body appear only when
 * non-empty; the buttons call back into the handler to compose a message or save the address as a
 * contact.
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

import com.google.zxing.client.result.EmailAddressParsedResult;
import com.teltavik.scanner.R;
import com.teltavik.scanner.result.EmailAddressResultHandler;
import com.teltavik.scanner.utils.IconUtils;

public class EmailResultView extends RelativeLayout{

	private RelativeLayout.LayoutParams MATCH_PARENT_LAYOUT = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	private RelativeLayout.LayoutParams WRAP_CONTENT_LAYOUT = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	
	private Context mContext;
	private LayoutInflater mInflater;
	private RelativeLayout mParentView;
	private LinearLayout mContentView;

	private EmailAddressParsedResult mResult;
	private EmailAddressResultHandler mHandler;
	
	/**
	 * Builds the same two-level layout as the other result views: a filling RelativeLayout with a
	 * vertical, left-margined LinearLayout that receives every field and button.
	 */
	public EmailResultView(Context context) {
		super(context);
		this.mContext = context;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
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
	 * The cast fails with ClassCastException if the handler holds another result type. Fields are
	 * added in the order address, subject, body, then the two buttons; repeated calls append again
	 * rather than replace.
	 */
	public void setResult(EmailAddressResultHandler aHandler){
		this.mHandler = aHandler;
		this.mResult = (EmailAddressParsedResult)aHandler.getResult();
		ImageView img = new ImageView(getContext());
		img.setImageResource(IconUtils.getIconRes(mResult.getType()));
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.teltavik_result_icon_size), getResources().getDimensionPixelSize(R.dimen.teltavik_result_icon_size));
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// Pinned top-left with a square size taken from the icon-size dimension; the content
		// margin set in the constructor keeps the fields beside it.
		mParentView.addView(img,lp);
		
		setEmailAddress();
		setSubject();
		setBody();
		
		setActions();
	}
	
	/**
	 * Each of these presence checks treats null and the empty string alike as absent, so that
	 * field is skipped entirely.
	 */
	private boolean hasEmailAddress(){
		return mResult.getEmailAddress() != null && !mResult.getEmailAddress().isEmpty();
	}
	
	private boolean hasSubject(){
		return mResult.getSubject() != null && !mResult.getSubject().isEmpty();
	}
	
	private boolean hasBody(){
		return mResult.getBody() != null && !mResult.getBody().isEmpty();
	}
	
	private boolean hasMailToURI(){
		return mResult.getMailtoURI() != null && !mResult.getMailtoURI().isEmpty();
	}
	
	/**
	 * Inflates field_layout, forces it vertical, adds a FieldTitle label and a Field-styled value,
	 * then appends the group to mContentView; the subject and body methods below repeat this
	 * shape.
	 */
	private void setEmailAddress(){
		if(hasEmailAddress()){
			LinearLayout parent = (LinearLayout) mInflater.inflate(R.layout.field_layout, null);
			parent.setOrientation(LinearLayout.VERTICAL);
			 
			TextView title = new TextView(getContext());
			title.setText(R.string.email_address);
			title.setTextAppearance(getContext(), R.style.FieldTitle);
			parent.addView(title,MATCH_PARENT_LAYOUT);
			
			TextView name = new TextView(getContext());
			name.setText(mResult.getEmailAddress());
			name.setTextAppearance(getContext(),R.style.Field);
			parent.addView(name,MATCH_PARENT_LAYOUT);
			mContentView.addView(parent,MATCH_PARENT_LAYOUT);
		}
	}
	
	private void setSubject(){
		if(hasSubject()){
			LinearLayout parent = (LinearLayout) mInflater.inflate(R.layout.field_layout, null);
			parent.setOrientation(LinearLayout.VERTICAL);
			 
			TextView title = new TextView(getContext());
			title.setText(R.string.email_subject);
			title.setTextAppearance(getContext(), R.style.FieldTitle);
			parent.addView(title,MATCH_PARENT_LAYOUT);
			
			TextView name = new TextView(getContext());
			name.setText(mResult.getSubject());
			name.setTextAppearance(getContext(),R.style.Field);
			parent.addView(name,MATCH_PARENT_LAYOUT);
			mContentView.addView(parent,MATCH_PARENT_LAYOUT);
		}
	}
	
	private void setBody(){
		if(hasBody()){
			LinearLayout parent = (LinearLayout) mInflater.inflate(R.layout.field_layout, null);
			parent.setOrientation(LinearLayout.VERTICAL);
			 
			TextView title = new TextView(getContext());
			title.setText(R.string.email_body);
			title.setTextAppearance(getContext(), R.style.FieldTitle);
			parent.addView(title,MATCH_PARENT_LAYOUT);
			
			TextView name = new TextView(getContext());
			name.setText(mResult.getBody());
			name.setTextAppearance(getContext(),R.style.Field);
			parent.addView(name,MATCH_PARENT_LAYOUT);
			mContentView.addView(parent,MATCH_PARENT_LAYOUT);
		}
	}
	
	private void setRecipient(){
		if(hasMailToURI()){
			LinearLayout parent = (LinearLayout) mInflater.inflate(R.layout.field_layout, null);
			parent.setOrientation(LinearLayout.VERTICAL);
			 
			TextView title = new TextView(getContext());
			title.setText(R.string.email_recipient);
			title.setTextAppearance(getContext(), R.style.FieldTitle);
			parent.addView(title,MATCH_PARENT_LAYOUT);
			
			TextView name = new TextView(getContext());
			name.setText(mResult.getMailtoURI());
			name.setTextAppearance(getContext(),R.style.Field);
			parent.addView(name,MATCH_PARENT_LAYOUT);
			mContentView.addView(parent,MATCH_PARENT_LAYOUT);
		}
	}
	
	/**
	 * Adds the send button before the add-contact button, so they appear in that order under the
	 * fields.
	 */
	private void setActions(){
		Button sendEmailBtn = (Button)mInflater.inflate(R.layout.action_btn_layout, null);
		sendEmailBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Reads all values at click time and passes the mailto URI together with the
				// separate address, subject and body, any of which may be null.
				mHandler.sendEmailFromUri(mResult.getMailtoURI(), mResult.getEmailAddress(), mResult.getSubject(), mResult.getBody());
			}
		});
		sendEmailBtn.setText(R.string.email_action_send_email);
		mContentView.addView(sendEmailBtn,MATCH_PARENT_LAYOUT);
		
		Button addContactBtn = (Button)mInflater.inflate(R.layout.action_btn_layout, null);
		addContactBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Wraps the single address in a one-element array; if the address is null the
				// array still has length 1 and holds null. The second argument is passed as null.
				String[] emailAddresses = new String[1];
				emailAddresses[0] = mResult.getEmailAddress();
				mHandler.addEmailOnlyContact(emailAddresses, null);
			}
		});
		addContactBtn.setText(R.string.contact_action_add_to_phonebook);
		mContentView.addView(addContactBtn,MATCH_PARENT_LAYOUT);
		
		
	}
	
}
