/*
 * Shows a parsed address-book (contact) scan result as a scrollable Android view and passes the
 * user's taps to an AddressBookResultHandler. The constructor builds a fixed shell: a
 * RelativeLayout that holds a vertical LinearLayout column. setResult then stores the handler and
 * its AddressBookParsedResult, adds a type icon and calls one builder per field. Each builder
 * returns early unless its has-check finds data; otherwise it appends a titled block to the
 * column. The click listeners read the stored fields when tapped, so setResult must run before any
 * button is built. The action buttons at the bottom use the same has-checks as the field blocks.
 */
package com.teltavik.scanner.result.views;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.client.result.AddressBookParsedResult;
import com.teltavik.scanner.R;
import com.teltavik.scanner.result.AddressBookResultHandler;
import com.teltavik.scanner.utils.IconUtils;
import com.teltavik.scanner.utils.StringUtils;

/**
 * As a ScrollView this can host only one direct child, so mParentView is that child and everything
 * else is nested below it.
 */
public class ContactResultView extends ScrollView {
	/**
	 * Fetched once from the context's system service and used by every builder to inflate the
	 * field, title, title-button and action-button layouts.
	 */
	private LayoutInflater mInflater;
	private Context mContext;	

	/**
	 * Holds both the icon and mContentView and places them by RelativeLayout rules, so the two can
	 * overlap unless margins separate them.
	 */
	private RelativeLayout mParentView;
	/**
	 * Vertical column that every field builder and setActions append to, so the on-screen order of
	 * blocks equals the call order in setResult.
	 */
	private LinearLayout mContentView;

	/**
	 * Both fields are set in setResult and dereferenced by every has-check, builder and click
	 * listener, so they are null before that call.
	 */
	private AddressBookResultHandler mHandler;
	private AddressBookParsedResult mResult;
	
	/**
	 * One shared params object, passed to many addView calls: width fills the parent and height
	 * wraps content. The same instance is reused, so changing it would change every view that
	 * received it.
	 */
	private FrameLayout.LayoutParams MATCH_PARENT_LAYOUT = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.WRAP_CONTENT);
	
	/**
	 * Shared params for type labels and value text inside a horizontal row: each view is only as
	 * wide as its content, so the label sits directly before the value.
	 */
	private FrameLayout.LayoutParams WRAP_CONTENT_LAYOUT = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT,
			FrameLayout.LayoutParams.WRAP_CONTENT);

	public ContactResultView(Context context) {
		super(context);

		// Initialization
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mParentView = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// Left margin from teltavik_result_content_view_margin_left, with zero on the other sides;
		// it shifts the content column right so it doesn't overlap the icon that setResult pins to
		// the top-left of mParentView.
		contentParams.setMargins(
				getResources().getDimensionPixelSize(
						R.dimen.teltavik_result_content_view_margin_left), 0, 0,
				0);
		mContentView = new LinearLayout(getContext());
		mContentView.setOrientation(LinearLayout.VERTICAL);
		mParentView.addView(mContentView, contentParams);
		addView(mParentView, parentParams);
	}

	/**
	 * Stores the handler and casts its result to AddressBookParsedResult; a handler holding
	 * another result type makes the cast throw ClassCastException. Then it adds the icon and
	 * builds every section. Nothing is removed first, so a second call appends another icon and
	 * another full set of blocks below the first.
	 */
	public void setResult(AddressBookResultHandler handler) {
		mHandler = handler;
		mResult = (AddressBookParsedResult) handler.getResult();
		
		ImageView img = new ImageView(getContext());
		// The icon resource is chosen by IconUtils from the parsed result's type.
		img.setImageResource(IconUtils.getIconRes(mResult.getType()));
		RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(getResources()
				.getDimensionPixelSize(R.dimen.teltavik_result_icon_size),
				getResources().getDimensionPixelSize(
						R.dimen.teltavik_result_icon_size));
		imgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		imgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mParentView.addView(img, imgParams);

		// This call order fixes the vertical order of the blocks: names, nicknames, addresses,
		// phones, birthday, emails, messenger, note, org, pronunciation, title, URLs, then the
		// action buttons.
		setContactNames();
		setContactNicknames();
		setContactAddresses();
		setContactPhones();
		setBirthday();
		setEmails();
		setInstantMessenger();
		setContactNote();
		setContactOrg();
		setContactPronunciation();
		setContactTitle();
		setContactUrls();
		setActions();
	}
	/**
	 * The array checks look only at element 0. A block is shown when the array is non-null and
	 * non-empty and its first entry is a non-empty string. Example: {"", "Main St 1"} counts as no
	 * addresses, while {"Main St 1", null} passes and both entries get a row. This check also
	 * decides whether setActions adds the map button.
	 */
	private boolean hasAddresses() {
		return mResult.getAddresses() != null
				&& mResult.getAddresses().length > 0
				&& mResult.getAddresses()[0] != null
				&& !mResult.getAddresses()[0].isEmpty();
	}
	
	/**
	 * The single-string checks pass when the value is non-null and non-empty. Messenger, note,
	 * org, pronunciation and title use the same pattern.
	 */
	private boolean hasBirthday() {
		return mResult.getBirthday() != null && !mResult.getBirthday().isEmpty();
	}
	
	/**
	 * Same first-element rule as hasAddresses; it also gates the send-mail action button.
	 */
	private boolean hasEmails() {
		return mResult.getEmails() != null
				&& mResult.getEmails().length > 0
				&& mResult.getEmails()[0] != null
				&& !mResult.getEmails()[0].isEmpty();
	}
	
	private boolean hasLocation() {
		return false;
	}
	
	private boolean hasInstantMessenger() {
		return mResult.getInstantMessenger() != null && !mResult.getInstantMessenger().isEmpty();
	}
	
	private boolean hasNames() {
		return mResult.getNames() != null 
				&& mResult.getNames().length > 0
				&& mResult.getNames()[0] != null
				&& !mResult.getNames()[0].isEmpty();
	}
	
	private boolean hasNicknames() {
		return mResult.getNicknames() != null 
				&& mResult.getNicknames().length > 0
				&& mResult.getNicknames()[0] != null
				&& !mResult.getNicknames()[0].isEmpty();
	}
	
	private boolean hasNote() {
		return mResult.getNote() != null && !mResult.getNote().isEmpty();
	}
	
	private boolean hasOrg() {
		return mResult.getOrg() != null && !mResult.getOrg().isEmpty();
	}
	
	/**
	 * Same first-element rule as hasAddresses. It also decides whether setActions adds the dial
	 * button, so the phone block and the dial action appear together or not at all.
	 */
	private boolean hasPhones() {
		return mResult.getPhoneNumbers() != null 
				&& mResult.getPhoneNumbers().length > 0
				&& mResult.getPhoneNumbers()[0] != null
				&& !mResult.getPhoneNumbers()[0].isEmpty();
	}
	
	private boolean hasPronunciation() {
		return mResult.getPronunciation() != null && !mResult.getPronunciation().isEmpty();
	}
	
	private boolean hasTitle() {
		return mResult.getTitle() != null && !mResult.getTitle().isEmpty();
	}
	
	private boolean hasUrls() {
		return mResult.getURLs() != null 
				&& mResult.getURLs().length > 0
				&& mResult.getURLs()[0] != null
				&& !mResult.getURLs()[0].isEmpty();
	}

	/**
	 * Builds the address block: a title row with a locate button on the right, then one row per
	 * address with an optional localized type prefix. When hasAddresses fails, nothing is added.
	 */
	private void setContactAddresses() {
		if (!hasAddresses()) {
			return;
		}
		// Inflated with a null root, so the layout params declared on the XML root are not
		// applied; the params passed to addView decide the size.
		LinearLayout parent = (LinearLayout) mInflater.inflate(
				R.layout.field_layout, null);
		// Vertical orientation is forced in code whatever the XML declares, so the title row and
		// address rows stack.
		parent.setOrientation(LinearLayout.VERTICAL);

		RelativeLayout titleLayout = (RelativeLayout) mInflater.inflate(
				R.layout.field_title_layout, null);

		// Two separate params objects let the title hug the left edge and the button the right
		// edge of the same RelativeLayout row.
		RelativeLayout.LayoutParams leftAlignedParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		leftAlignedParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		RelativeLayout.LayoutParams rightAlignedParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rightAlignedParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		TextView title = new TextView(getContext());
		title.setText(R.string.contact_address);
		title.setTextAppearance(getContext(), R.style.FieldTitle);

		ImageButton locateBtn = (ImageButton) mInflater.inflate(
				R.layout.field_title_btn, null);
		locateBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the result back from the handler at tap time rather than from mResult.
				// Only the first address and the first name go to searchMap. The address is null
				// when its array is null or empty; the name is null only when the names array is
				// null.
				AddressBookParsedResult addressResult = (AddressBookParsedResult) mHandler
						.getResult();

				String[] addresses = addressResult.getAddresses();
				String address = null;
				if (addresses != null && addresses.length >= 1) {
					address = addresses[0];
				}

				String[] names = addressResult.getNames();
				String contactName = null;
				if (names != null) {
					contactName = names[0];
				}

				mHandler.searchMap(address, contactName);
			}
		});

		titleLayout.addView(title, leftAlignedParams);
		titleLayout.addView(locateBtn, rightAlignedParams);

		parent.addView(titleLayout, MATCH_PARENT_LAYOUT);

		// Iterates every address, not only the first one that hasAddresses inspected.
		for (int i = 0; i < mResult.getAddresses().length; i++) {
			LinearLayout fieldLayout = new LinearLayout(getContext());
			fieldLayout.setOrientation(LinearLayout.HORIZONTAL);
			
			// The type array can be null or shorter than the address array, so a label is added
			// only when index i exists and is non-null. With two addresses and types {"HOME"}, row
			// 0 gets a label and row 1 shows only the address.
			if (mResult.getAddressTypes() != null
					&& mResult.getAddressTypes().length > i
					&& mResult.getAddressTypes()[i] != null) {
				TextView type = new TextView(getContext());
				String addressType = StringUtils.getLocalAddressType(
						getContext(), mResult.getAddressTypes()[i]);
				// A non-empty localized label such as "Home" becomes "Home: ". An empty one still
				// adds a TextView, with empty text, in front of the address.
				type.setText(!addressType.isEmpty() ? addressType + ": " : "");
				fieldLayout.addView(type, WRAP_CONTENT_LAYOUT);
			}

			TextView name = new TextView(getContext());
			name.setText(mResult.getAddresses()[i]);
			name.setTextAppearance(getContext(), R.style.Field);
			fieldLayout.addView(name, WRAP_CONTENT_LAYOUT);

			parent.addView(fieldLayout, MATCH_PARENT_LAYOUT);
		}

		// The block is attached to the column only after all its rows are built.
		mContentView.addView(parent, MATCH_PARENT_LAYOUT);
	}
	
	/**
	 * Title plus one line holding the birthday string exactly as parsed; no date formatting is
	 * applied.
	 */
	private void setBirthday() {
		if (!hasBirthday()) {
			return;
		}
		LinearLayout parent = (LinearLayout) mInflater.inflate(
				R.layout.field_layout, null);
		parent.setOrientation(LinearLayout.VERTICAL);

		TextView title = new TextView(getContext());
		title.setText(R.string.contact_birthday);
		title.setTextAppearance(getContext(), R.style.FieldTitle);
		parent.addView(title, MATCH_PARENT_LAYOUT);

		TextView name = new TextView(getContext());
		name.setText(mResult.getBirthday());
		name.setTextAppearance(getContext(), R.style.Field);
		parent.addView(name, MATCH_PARENT_LAYOUT);

		mContentView.addView(parent, MATCH_PARENT_LAYOUT);
	}
	
	/**
	 * Same layout as the address block, with a send button in the title row that picks an address
	 * before calling sendEmail.
	 */
	private void setEmails() {
		if (!hasEmails()) {
			return;
		}
		LinearLayout parent = (LinearLayout) mInflater.inflate(
				R.layout.field_layout, null);
		parent.setOrientation(LinearLayout.VERTICAL);

		RelativeLayout titleLayout = (RelativeLayout) mInflater.inflate(
				R.layout.field_title_layout, null);

		RelativeLayout.LayoutParams leftAlignedParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		leftAlignedParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		RelativeLayout.LayoutParams rightAlignedParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rightAlignedParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		TextView title = new TextView(getContext());
		title.setText(R.string.contact_emails);
		title.setTextAppearance(getContext(), R.style.FieldTitle);

		ImageButton sendEmailBtn = (ImageButton) mInflater.inflate(
				R.layout.field_title_btn, null);
		sendEmailBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With more than one email a chooser dialog lists them all; with exactly one, mail
				// is sent directly. hasEmails already made sure the array was non-null with at
				// least one entry when this listener was created.
				if (mResult.getEmails().length > 1) {
					String title = getResources().getString(
							R.string.select_email_address);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getContext());
					LayoutInflater inflater = (LayoutInflater) getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// list_alert_view must contain a TextView with id title and a ListView with id
					// list; the casts and setText calls below depend on both being present.
					View customView = inflater.inflate(
							R.layout.list_alert_view, null);
					TextView titleView = (TextView) customView
							.findViewById(R.id.title);
					titleView.setText(title);

					ListView list = (ListView) customView
							.findViewById(R.id.list);
					// The adapter wraps the email array itself, so a list position equals an array
					// index.
					ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(
							getContext(),
							android.R.layout.simple_list_item_1,
							mResult.getEmails());
					list.setAdapter(listAdapter);

					builder.setView(customView);
					AlertDialog alertDialog = builder.create();
					alertDialog.show();

					// The listener is attached after show(). Tapping position 1 of {a, b, c} sends
					// to b, with null for sendEmail's other two arguments.
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> adapterView,
								View v, int position, long id) {

							mHandler.sendEmail(mResult.getEmails()[position],
									null, null);
						}
					});
				} else {
					mHandler.sendEmail(mResult.getEmails()[0], null, null);
				}
			}
		});

		titleLayout.addView(title, leftAlignedParams);
		titleLayout.addView(sendEmailBtn, rightAlignedParams);

		parent.addView(titleLayout, MATCH_PARENT_LAYOUT);

		// Row construction matches the address loop, with type labels resolved by
		// getLocalEmailType and the same bounds check on the type array.
		for (int i = 0; i < mResult.getEmails().length; i++) {
			LinearLayout fieldLayout = new LinearLayout(getContext());
			fieldLayout.setOrientation(LinearLayout.HORIZONTAL);
			
			if (mResult.getEmailTypes() != null
					&& mResult.getEmailTypes().length > i
					&& mResult.getEmailTypes()[i] != null) {
				TextView type = new TextView(getContext());
				String emailType = StringUtils.getLocalEmailType(getContext(),
						mResult.getEmailTypes()[i]);
				type.setText(!emailType.isEmpty() ? emailType + ": " : "");
				fieldLayout.addView(type, WRAP_CONTENT_LAYOUT);
			}

			TextView name = new TextView(getContext());
			name.setText(mResult.getEmails()[i]);
			name.setTextAppearance(getContext(), R.style.Field);
			fieldLayout.addView(name, WRAP_CONTENT_LAYOUT);

			parent.addView(fieldLayout, MATCH_PARENT_LAYOUT);
		}

		mContentView.addView(parent, MATCH_PARENT_LAYOUT);
	}
	
	private void setGeo() {
	}
	
	/**
	 * Shows the messenger string as one value line under its title.
	 */
	private void setInstantMessenger() {
		if (!hasInstantMessenger()) {
			return;
		}
		LinearLayout parent = (LinearLayout) mInflater.inflate(
				R.layout.field_layout, null);
		parent.setOrientation(LinearLayout.VERTICAL);

		TextView title = new TextView(getContext());
		title.setText(R.string.contact_instant_messenger);
		title.setTextAppearance(getContext(), R.style.FieldTitle);
		parent.addView(title, MATCH_PARENT_LAYOUT);

		TextView name = new TextView(getContext());
		name.setText(mResult.getInstantMessenger());
		name.setTextAppearance(getContext(), R.style.Field);
		parent.addView(name, MATCH_PARENT_LAYOUT);

		mContentView.addView(parent, MATCH_PARENT_LAYOUT);
	}
	
	/**
	 * Unlike the address, phone and email blocks, names have no title button and no type labels:
	 * each array entry becomes its own line under one title.
	 */
	private void setContactNames() {
		if (!hasNames()) {
			return;
		}
		LinearLayout parent = (LinearLayout) mInflater.inflate(R.layout.field_layout,
				null);
		parent.setOrientation(LinearLayout.VERTICAL);

		TextView title = new TextView(getContext());
		title.setText(R.string.contact_name);
		title.setTextAppearance(getContext(), R.style.FieldTitle);
		parent.addView(title, MATCH_PARENT_LAYOUT);

		for (int i = 0; i < mResult.getNames().length; i++) {
			TextView name = new TextView(getContext());
			name.setText(mResult.getNames()[i]);
			name.setTextAppearance(getContext(), R.style.Field);
			parent.addView(name, MATCH_PARENT_LAYOUT);
		}

		mContentView.addView(parent, MATCH_PARENT_LAYOUT);
	}

	/**
	 * Same structure as setContactNames, gated by hasNicknames and titled with contact_nicknames.
	 */
	private void setContactNicknames() {
		if (!hasNicknames()) {
			return;
		}
		LinearLayout parent = (LinearLayout) mInflater.inflate(R.layout.field_layout,
				null);
		parent.setOrientation(LinearLayout.VERTICAL);

		TextView title = new TextView(getContext());
		title.setText(R.string.contact_nicknames);
		title.setTextAppearance(getContext(), R.style.FieldTitle);
		parent.addView(title, MATCH_PARENT_LAYOUT);

		for (int i = 0; i < mResult.getNicknames().length; i++) {
			TextView name = new TextView(getContext());
			name.setText(mResult.getNicknames()[i]);
			name.setTextAppearance(getContext(), R.style.Field);
			parent.addView(name, MATCH_PARENT_LAYOUT);
		}

		mContentView.addView(parent, MATCH_PARENT_LAYOUT);
	}

	/**
	 * Note, org, pronunciation and title all use this single-value block: one title TextView
	 * followed by one value TextView styled as Field.
	 */
	private void setContactNote() {
		if (!hasNote()) {
			return;
		}
		LinearLayout parent = (LinearLayout) mInflater.inflate(
				R.layout.field_layout, null);
		parent.setOrientation(LinearLayout.VERTICAL);

		TextView title = new TextView(getContext());
		title.setText(R.string.contact_note);
		title.setTextAppearance(getContext(), R.style.FieldTitle);
		parent.addView(title, MATCH_PARENT_LAYOUT);

		TextView name = new TextView(getContext());
		name.setText(mResult.getNote());
		name.setTextAppearance(getContext(), R.style.Field);
		parent.addView(name, MATCH_PARENT_LAYOUT);

		mContentView.addView(parent, MATCH_PARENT_LAYOUT);
	}
	
	private void setContactOrg() {
		if (!hasOrg()) {
			return;
		}
		LinearLayout parent = (LinearLayout) mInflater.inflate(
				R.layout.field_layout, null);
		parent.setOrientation(LinearLayout.VERTICAL);

		TextView title = new TextView(getContext());
		title.setText(R.string.contact_org);
		title.setTextAppearance(getContext(), R.style.FieldTitle);
		parent.addView(title, MATCH_PARENT_LAYOUT);

		TextView name = new TextView(getContext());
		name.setText(mResult.getOrg());
		name.setTextAppearance(getContext(), R.style.Field);
		parent.addView(name, MATCH_PARENT_LAYOUT);

		mContentView.addView(parent, MATCH_PARENT_LAYOUT);
	}
	
	/**
	 * Phone block: a title row with a dial button, then one row per number with an optional type
	 * label from getLocalPhoneType.
	 */
	private void setContactPhones() {
		if (!hasPhones()) {
			return;
		}
		LinearLayout parent = (LinearLayout) mInflater.inflate(
				R.layout.field_layout, null);
		parent.setOrientation(LinearLayout.VERTICAL);

		RelativeLayout titleLayout = (RelativeLayout) mInflater.inflate(
				R.layout.field_title_layout, null);

		RelativeLayout.LayoutParams leftAlignedParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		leftAlignedParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		RelativeLayout.LayoutParams rightAlignedParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rightAlignedParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		TextView title = new TextView(getContext());
		title.setText(R.string.contact_phones);
		title.setTextAppearance(getContext(), R.style.FieldTitle);

		ImageButton dialBtn = (ImageButton) mInflater.inflate(
				R.layout.field_title_btn, null);
		dialBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// More than one number opens a chooser that lists every number; a single number is
				// dialed at once through the handler.
				if (mResult.getPhoneNumbers().length > 1) {
					String title = getResources().getString(
							R.string.select_phone_number);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getContext());
					LayoutInflater inflater = (LayoutInflater) getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View customView = inflater.inflate(
							R.layout.list_alert_view, null);
					TextView titleView = (TextView) customView
							.findViewById(R.id.title);
					titleView.setText(title);

					ListView list = (ListView) customView
							.findViewById(R.id.list);
					ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(
							getContext(),
							android.R.layout.simple_list_item_1,
							mResult.getPhoneNumbers());
					list.setAdapter(listAdapter);

					builder.setView(customView);
					AlertDialog alertDialog = builder.create();
					alertDialog.show();

					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> adapterView,
								View v, int position, long id) {
							// The tapped position indexes the phone array directly, because the
							// adapter was built from that same array.
							mHandler.dialPhone(mResult.getPhoneNumbers()[position]);
						}
					});
				} else {
					mHandler.dialPhone(mResult.getPhoneNumbers()[0]);
				}
			}
		});

		titleLayout.addView(title, leftAlignedParams);
		titleLayout.addView(dialBtn, rightAlignedParams);

		parent.addView(titleLayout, MATCH_PARENT_LAYOUT);

		for (int i = 0; i < mResult.getPhoneNumbers().length; i++) {
			LinearLayout fieldLayout = new LinearLayout(getContext());
			fieldLayout.setOrientation(LinearLayout.HORIZONTAL);

			// The same guard as for addresses: a phone type is shown only when the type array is
			// non-null, long enough for index i and non-null at i.
			if (mResult.getPhoneTypes() != null
					&& mResult.getPhoneTypes().length > i
					&& mResult.getPhoneTypes()[i] != null) {
				TextView type = new TextView(getContext());
				String phoneType = StringUtils.getLocalPhoneType(getContext(),
						mResult.getPhoneTypes()[i]);
				type.setText(!phoneType.isEmpty() ? phoneType + ": " : "");
				fieldLayout.addView(type, WRAP_CONTENT_LAYOUT);
			}
			TextView name = new TextView(getContext());
			name.setText(mResult.getPhoneNumbers()[i]);
			name.setTextAppearance(getContext(), R.style.Field);
			fieldLayout.addView(name, WRAP_CONTENT_LAYOUT);

			parent.addView(fieldLayout, MATCH_PARENT_LAYOUT);
		}

		mContentView.addView(parent, MATCH_PARENT_LAYOUT);
	}

	private void setContactPronunciation() {
		if (!hasPronunciation()) {
			return;
		}
		LinearLayout parent = (LinearLayout) mInflater.inflate(R.layout.field_layout,
				null);
		parent.setOrientation(LinearLayout.VERTICAL);

		TextView title = new TextView(getContext());
		title.setText(R.string.contact_pronunciation);
		title.setTextAppearance(getContext(), R.style.FieldTitle);
		parent.addView(title, MATCH_PARENT_LAYOUT);

		TextView name = new TextView(getContext());
		name.setText(mResult.getPronunciation());
		name.setTextAppearance(getContext(), R.style.Field);
		parent.addView(name, MATCH_PARENT_LAYOUT);

		mContentView.addView(parent, MATCH_PARENT_LAYOUT);
	}

	private void setContactTitle() {
		if (!hasTitle()) {
			return;
		}
		LinearLayout parent = (LinearLayout) mInflater.inflate(
				R.layout.field_layout, null);
		parent.setOrientation(LinearLayout.VERTICAL);

		TextView title = new TextView(getContext());
		title.setText(R.string.contact_title);
		title.setTextAppearance(getContext(), R.style.FieldTitle);
		parent.addView(title, MATCH_PARENT_LAYOUT);

		TextView name = new TextView(getContext());
		name.setText(mResult.getTitle());
		name.setTextAppearance(getContext(), R.style.Field);
		parent.addView(name, MATCH_PARENT_LAYOUT);

		mContentView.addView(parent, MATCH_PARENT_LAYOUT);
	}
	
	
	/**
	 * URL block: a title row with an open button and one plain line per URL; URLs carry no type
	 * labels.
	 */
	private void setContactUrls() {
		if (!hasUrls()) {
			return;
		}
		LinearLayout parent = (LinearLayout) mInflater.inflate(
				R.layout.field_layout, null);
		parent.setOrientation(LinearLayout.VERTICAL);

		RelativeLayout titleLayout = (RelativeLayout) mInflater.inflate(
				R.layout.field_title_layout, null);

		RelativeLayout.LayoutParams leftAlignedParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		leftAlignedParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		RelativeLayout.LayoutParams rightAlignedParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rightAlignedParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		TextView title = new TextView(getContext());
		title.setText(R.string.contact_urls);
		title.setTextAppearance(getContext(), R.style.FieldTitle);

		ImageButton openUrlBtn = (ImageButton) mInflater.inflate(
				R.layout.field_title_btn, null);
		openUrlBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same choice rule as phones and emails: a chooser for several URLs, a direct
				// openURL call for one.
				if (mResult.getURLs().length > 1) {
					String title = getResources().getString(
							R.string.select_url);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getContext());
					LayoutInflater inflater = (LayoutInflater) getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View customView = inflater.inflate(
							R.layout.list_alert_view, null);
					TextView titleView = (TextView) customView
							.findViewById(R.id.title);
					titleView.setText(title);

					ListView list = (ListView) customView
							.findViewById(R.id.list);
					ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(
							getContext(),
							android.R.layout.simple_list_item_1,
							mResult.getURLs());
					list.setAdapter(listAdapter);

					builder.setView(customView);
					AlertDialog alertDialog = builder.create();
					alertDialog.show();

					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> adapterView,
								View v, int position, long id) {

							mHandler.openURL(mResult.getURLs()[position]);
						}
					});
				} else {
					mHandler.openURL(mResult.getURLs()[0]);
				}
			}
		});

		titleLayout.addView(title, leftAlignedParams);
		titleLayout.addView(openUrlBtn, rightAlignedParams);

		parent.addView(titleLayout, MATCH_PARENT_LAYOUT);

		for (int i = 0; i < mResult.getURLs().length; i++) {
			TextView name = new TextView(getContext());
			name.setText(mResult.getURLs()[i]);
			name.setTextAppearance(getContext(), R.style.Field);
			parent.addView(name, MATCH_PARENT_LAYOUT);
		}

		mContentView.addView(parent, MATCH_PARENT_LAYOUT);
	}

	/**
	 * Appends the action buttons below all field blocks. The add-to-phonebook button is always
	 * added. The dial, map and email buttons follow in that order, and only when hasPhones,
	 * hasAddresses and hasEmails pass.
	 */
	private void setActions() {
		// The root of action_btn_layout must be a Button for this cast; inflating with a null root
		// leaves sizing to the params given to addView.
		Button addContactBtn = (Button) mInflater.inflate(R.layout.action_btn_layout, null);
		addContactBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// addContact takes one address and one address type, so only element 0 of each
				// array is passed, or null when the array is null or empty. All other fields are
				// passed as whole arrays or strings. Example: addresses {A, B} with types {"WORK"}
				// send A with WORK, and B is not passed on.
				String[] addresses = mResult.getAddresses();
				String address = null;
				if (addresses != null && addresses.length >= 1) {
					address = addresses[0];
				}
				
				String[] addressTypes = mResult.getAddressTypes();
				String addressType = null;
				if (addressTypes != null && addressTypes.length >= 1) {
					addressType = addressTypes[0];
				}

				mHandler.addContact(mResult.getNames(), mResult.getNicknames(),
						mResult.getPronunciation(), mResult.getPhoneNumbers(),
						mResult.getPhoneTypes(), mResult.getEmails(),
						mResult.getEmailTypes(), mResult.getNote(),
						mResult.getInstantMessenger(), address, addressType,
						mResult.getOrg(), mResult.getTitle(), mResult.getURLs(),
						mResult.getBirthday(), mResult.getGeo());
			}
		});
		addContactBtn.setText(R.string.contact_action_add_to_phonebook);
		
		mContentView.addView(addContactBtn, MATCH_PARENT_LAYOUT);
		
		if (hasPhones()) {
			// Same chooser behaviour as the phone block's title button: a list for several
			// numbers, a direct dial for one.
			Button dialNumberBtn = (Button) mInflater.inflate(R.layout.action_btn_layout, null);
			dialNumberBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mResult.getPhoneNumbers().length > 1) {
						String title = getResources().getString(
								R.string.select_phone_number);
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getContext());
						LayoutInflater inflater = (LayoutInflater) getContext()
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View customView = inflater.inflate(
								R.layout.list_alert_view, null);
						TextView titleView = (TextView) customView
								.findViewById(R.id.title);
						titleView.setText(title);

						ListView list = (ListView) customView
								.findViewById(R.id.list);
						ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(
								getContext(),
								android.R.layout.simple_list_item_1,
								mResult.getPhoneNumbers());
						list.setAdapter(listAdapter);

						builder.setView(customView);
						AlertDialog alertDialog = builder.create();
						alertDialog.show();

						list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> adapterView,
									View v, int position, long id) {
								mHandler.dialPhone(mResult.getPhoneNumbers()[position]);
							}
						});
					} else {
						mHandler.dialPhone(mResult.getPhoneNumbers()[0]);
					}
				}
			});
			dialNumberBtn.setText(R.string.contact_action_dial_number);
			
			mContentView.addView(dialNumberBtn, MATCH_PARENT_LAYOUT);
		}
		
		if (hasAddresses()) {
			// Same behaviour as the address block's locate button: the first address and first
			// name are read from the handler's result when tapped.
			Button displayOnMapBtn = (Button) mInflater.inflate(R.layout.action_btn_layout, null);
			displayOnMapBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AddressBookParsedResult addressResult = (AddressBookParsedResult) mHandler
							.getResult();

					String[] addresses = addressResult.getAddresses();
					String address = null;
					if (addresses != null && addresses.length >= 1) {
						address = addresses[0];
					}

					String[] names = addressResult.getNames();
					String contactName = null;
					if (names != null) {
						contactName = names[0];
					}

					mHandler.searchMap(address, contactName);
				}
			});
			displayOnMapBtn.setText(R.string.contact_action_display_on_map);
			
			mContentView.addView(displayOnMapBtn, MATCH_PARENT_LAYOUT);
		}
		
		if (hasEmails()) {
			// Same behaviour as the email block's send button: a chooser for several addresses, a
			// direct send for one.
			Button sendEmailBtn = (Button) mInflater.inflate(R.layout.action_btn_layout, null);
			sendEmailBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mResult.getEmails().length > 1) {
						String title = getResources().getString(
								R.string.select_email_address);
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getContext());
						LayoutInflater inflater = (LayoutInflater) getContext()
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View customView = inflater.inflate(
								R.layout.list_alert_view, null);
						TextView titleView = (TextView) customView
								.findViewById(R.id.title);
						titleView.setText(title);

						ListView list = (ListView) customView
								.findViewById(R.id.list);
						ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(
								getContext(),
								android.R.layout.simple_list_item_1,
								mResult.getEmails());
						list.setAdapter(listAdapter);

						builder.setView(customView);
						AlertDialog alertDialog = builder.create();
						alertDialog.show();

						list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> adapterView,
									View v, int position, long id) {

								mHandler.sendEmail(mResult.getEmails()[position],
										null, null);
							}
						});
					} else {
						mHandler.sendEmail(mResult.getEmails()[0], null, null);
					}
				}
			});
			sendEmailBtn.setText(R.string.contact_action_send_mail);
			
			mContentView.addView(sendEmailBtn, MATCH_PARENT_LAYOUT);
		}
	}
}
