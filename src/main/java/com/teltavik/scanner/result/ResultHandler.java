/*
 * Base for the per-type result handlers. Subclasses supply the view, the display text and the
 * title. The final helpers turn result fields into Android intents for dialing, mail, SMS and MMS,
 * contacts, maps, the web and the calendar. Every helper ends in launchIntent, which only logs
 * when no app takes the intent. putExtra skips null and empty values, so optional fields never
 * reach the target app as empty extras.
 */
package com.teltavik.scanner.result;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

import java.util.Date;

/**
 * Base of the per-type result handlers: holds the parsed result and the activity showing it,
 * and starts the Android intents behind the buttons of the result views.
 */
public abstract class ResultHandler {

	private static final String TAG = ResultHandler.class.getSimpleName();

	// ContactsContract.Intents.Insert keys for the first three phone numbers and e-mails, in order
	private static final String[] PHONE_KEYS = { ContactsContract.Intents.Insert.PHONE,
			ContactsContract.Intents.Insert.SECONDARY_PHONE, ContactsContract.Intents.Insert.TERTIARY_PHONE };
	/**
	 * Type keys pair with PHONE_KEYS by index, and the e-mail arrays below pair the same way.
	 */
	private static final String[] PHONE_TYPE_KEYS = { ContactsContract.Intents.Insert.PHONE_TYPE,
			ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE };
	private static final String[] EMAIL_KEYS = { ContactsContract.Intents.Insert.EMAIL,
			ContactsContract.Intents.Insert.SECONDARY_EMAIL, ContactsContract.Intents.Insert.TERTIARY_EMAIL };
	private static final String[] EMAIL_TYPE_KEYS = { ContactsContract.Intents.Insert.EMAIL_TYPE,
			ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE, ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE };

	private final Activity activity;
	/**
	 * Not final, because setResult can swap it after construction.
	 */
	private ParsedResult result;

	ResultHandler(Activity activity, ParsedResult result) {
		this.activity = activity;
		this.result = result;
	}

	/** The raw result adds nothing that the handlers use: the parsed one carries its text */
	ResultHandler(Activity activity, ParsedResult result, Result rawResult) {
		this(activity, result);
	}

	public ParsedResult getResult() {
		return result;
	}

	/** Replaces the parsed result, e.g. by one carrying a fetched page title */
	public void setResult(ParsedResult result) {
		this.result = result;
	}

	public Activity getActivity() {
		return activity;
	}

	public ParsedResultType getType() {
		return result.getType();
	}

	public abstract View getResultView();

	public abstract CharSequence getDisplayContents();

	public abstract int getDisplayTitle();

	/** The text shared for this result */
	public String getSharingMessage() {
		// A subclass that overrides getDisplayContents also changes what is shared.
		return getDisplayContents().toString();
	}

	public final void dialPhone(String phoneNumber) {
		launchIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
	}

	public final void dialPhoneFromUri(String uri) {
		launchIntent(new Intent(Intent.ACTION_DIAL, Uri.parse(uri)));
	}

	public final void sendEmail(String address, String subject, String body) {
		// The address goes both into the mailto URI and into EXTRA_EMAIL.
		sendEmailFromUri("mailto:" + address, address, subject, body);
	}

	public final void sendEmailFromUri(String uri, String email, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
		// A null address leaves the recipient to the URI alone.
		if (email != null) {
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
		}
		putExtra(intent, Intent.EXTRA_SUBJECT, subject);
		putExtra(intent, Intent.EXTRA_TEXT, body);
		launchIntent(intent);
	}

	public final void addEmailOnlyContact(String[] emails, String[] emailTypes) {
		// Every other field is null, so the insert screen opens with only the e-mails filled in.
		addContact(null, null, null, null, null, emails, emailTypes, null, null, null, null, null, null, null, null, null);
	}

	public final void addPhoneOnlyContact(String[] phoneNumbers, String[] phoneTypes) {
		addContact(null, null, null, phoneNumbers, phoneTypes, null, null, null, null, null, null, null, null, null, null, null);
	}

	public final void addContact(String[] names, String[] nicknames, String pronunciation, String[] phoneNumbers,
			String[] phoneTypes, String[] emails, String[] emailTypes, String note, String instantMessenger,
			String address, String addressType, String org, String title, String[] urls, String birthday,
			String[] geo) {
		Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
		intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		// Only the first name goes into the form; any further names are not passed on.
		putExtra(intent, ContactsContract.Intents.Insert.NAME, names != null ? names[0] : null);
		putExtra(intent, ContactsContract.Intents.Insert.PHONETIC_NAME, pronunciation);
		// At most three numbers and three e-mails fit, one for each insert key.
		putTypedValues(intent, phoneNumbers, phoneTypes, PHONE_KEYS, PHONE_TYPE_KEYS);
		putTypedValues(intent, emails, emailTypes, EMAIL_KEYS, EMAIL_TYPE_KEYS);
		putExtra(intent, ContactsContract.Intents.Insert.IM_HANDLE, instantMessenger);
		putExtra(intent, ContactsContract.Intents.Insert.POSTAL, address);
		putExtra(intent, ContactsContract.Intents.Insert.POSTAL_TYPE, addressType);
		putExtra(intent, ContactsContract.Intents.Insert.COMPANY, org);
		putExtra(intent, ContactsContract.Intents.Insert.JOB_TITLE, title);

		// The values the insert screen has no field for go into the note, one per line.
		StringBuilder notes = new StringBuilder();
		// Lines follow this order: note, nicknames, URLs, birthday, position. For example, note
		// "vip" with URL "a.io" gives "vip\na.io".
		appendLines(notes, note);
		appendLines(notes, nicknames);
		appendLines(notes, urls);
		appendLines(notes, birthday);
		// A position needs exactly two parts: {"48.1", "11.5"} becomes "48.1,11.5", and any other
		// length is left out.
		if (geo != null && geo.length == 2) {
			appendLines(notes, geo[0] + ',' + geo[1]);
		}
		// An empty builder yields null, so no note extra is set.
		putExtra(intent, ContactsContract.Intents.Insert.NOTES, notes.length() > 0 ? notes.toString() : null);
		launchIntent(intent);
	}

	public final void searchMap(String address, String title) {
		// Address "Main St" with title "Cafe" queries "Main St (Cafe)", encoded into the geo URI.
		String query = address;
		if (title != null && title.length() > 0) {
			query += " (" + title + ')';
		}
		launchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(query))));
	}

	public final void openMap(String geoURI) {
		launchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(geoURI)));
	}

	public final void getDirections(double latitude, double longitude) {
		launchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + ',' + longitude)));
	}

	public final void openURL(String url) {
		// Android matches schemes case-sensitively, so "HTTP://" is lowered as in StringUtils.
		if (url.startsWith("HTTP://")) {
			url = "http" + url.substring(4);
		} else if (url.startsWith("HTTPS://")) {
			url = "https" + url.substring(5);
		}
		launchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public final void webSearch(String query) {
		Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
		intent.putExtra(SearchManager.QUERY, query);
		launchIntent(intent);
	}

	public final void sendSMS(String phoneNumber, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
		// "sms_body" is the extra that messaging apps read for the message text; an empty body
		// sets nothing.
		putExtra(intent, "sms_body", body);
		launchIntent(intent);
	}

	public final void sendMMS(String phoneNumber, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mmsto:" + phoneNumber));
		putExtra(intent, "subject", subject);
		putExtra(intent, "sms_body", body);
		launchIntent(intent);
	}

	public final void addCalendarEvent(String summary, Date start, boolean allDay, Date end, String location,
			String description, String[] attendees) {
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType("vnd.android.cursor.item/event");
		// The start time is required here; end, location, description and attendees are each
		// optional.
		intent.putExtra("beginTime", start.getTime());
		intent.putExtra("allDay", allDay);
		if (end != null) {
			intent.putExtra("endTime", end.getTime());
		}
		putExtra(intent, "title", summary);
		putExtra(intent, "eventLocation", location);
		putExtra(intent, "description", description);
		if (attendees != null) {
			// Attendee addresses travel as EXTRA_EMAIL.
			intent.putExtra(Intent.EXTRA_EMAIL, attendees);
		}
		launchIntent(intent);
	}

	private static void putTypedValues(Intent intent, String[] values, String[] types, String[] keys, String[] typeKeys) {
		if (values == null) {
			return;
		}
		// The loop stops at the shorter of values and keys. Four numbers with one type give three
		// numbers, and only the first has a type.
		for (int i = 0; i < Math.min(values.length, keys.length); i++) {
			putExtra(intent, keys[i], values[i]);
			// Types may be null or shorter than values; a missing type leaves that type extra
			// unset.
			if (types != null && i < types.length) {
				putExtra(intent, typeKeys[i], types[i]);
			}
		}
	}

	private static void appendLines(StringBuilder builder, String... lines) {
		// A null array arrives here as null, while a single null String arrives as a one-element
		// array; both add nothing.
		if (lines == null) {
			return;
		}
		for (String line : lines) {
			if (line != null && line.length() > 0) {
				// The separator goes only between lines, so the note never starts or ends with a
				// newline.
				builder.append(builder.length() > 0 ? "\n" : "").append(line);
			}
		}
	}

	private static void putExtra(Intent intent, String key, String value) {
		if (value != null && value.length() > 0) {
			intent.putExtra(key, value);
		}
	}

	private void launchIntent(Intent intent) {
		try {
			// A missing handling app is only logged, so the button does nothing visible.
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "Nothing handles " + intent);
		}
	}
}
