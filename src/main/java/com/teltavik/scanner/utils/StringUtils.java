package com.teltavik.scanner.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.URLSpan;

import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.WifiParsedResult;
import com.teltavik.scanner.R;

import java.util.Date;

/**
 * Static helpers that turn scanned ParsedResult values into display text; holds no state.
 */
public class StringUtils {

    // Contact information type prefixes
    private static final String[] EMAIL_TYPE_STRINGS = {
            "home",
            "work",
            "mobile",
            "internet",
    };
    /**
     * The index of each entry is hard-wired into the matching getLocal*Type chain, so reordering
     * or inserting entries changes which label is returned.
     */
    private static final String[] PHONE_TYPE_STRINGS = {
            "home",
            "work",
            "mobile",
            "fax",
            "pager",
            "main",
            "cell"
    };
    private static final String[] ADDRESS_TYPE_STRINGS = {
            "home",
            "work"
    };

    /**
     * Retrieves a String resource that is name of a ParsedResultType.
     *
     * @param aContext context in which the process is running
     * @param aResultType the considered ParsedResultType
     * @return the name of the type of the given result
     */
    public static CharSequence getTypeForResult(Context aContext, ParsedResultType aResultType){
        String returnString ;
        // Every type not listed here, TEXT included, gets the generic text label.
        switch(aResultType) {
            case ADDRESSBOOK:
                returnString = aContext.getString(R.string.teltavik_type_addressbook);
                break;
            case EMAIL_ADDRESS:
                returnString = aContext.getString(R.string.teltavik_type_email_address);
                break;
            case URI:
                returnString = aContext.getString(R.string.teltavik_type_uri);
                break;
            case GEO:
                returnString = aContext.getString(R.string.teltavik_type_geo);
                break;
            case TEL:
                returnString = aContext.getString(R.string.teltavik_type_tel);
                break;
            case SMS:
                returnString = aContext.getString(R.string.teltavik_type_sms);
                break;
            case CALENDAR:
                returnString = aContext.getString(R.string.teltavik_type_calendar);
                break;
            case WIFI:
                returnString = aContext.getString(R.string.teltavik_type_wifi);
                break;
            default:
                returnString = aContext.getString(R.string.teltavik_type_text);
        }
        return returnString;
    }

    /**
     * Transform a Date into a String.
     *
     * @param aContext context in which the process is running
     * @param aDate the date to transform
     * @return the human readable string representing the date
     */
    public static CharSequence getReadableDate(Context aContext, Date aDate){
        String timeString;
        String linkWord = aContext.getResources().getString(R.string.date_link_word);
        // The day name comes from the device locale and may be lowercase, which is why the first
        // character is uppercased below.
        String date = (String) DateFormat.format("EEEE dd MMMM yyyy", aDate);
        // With the 24-hour setting the time is built by hand as hours, "h", then two-digit
        // minutes. For example 9:05 gives "9h05" and 14:30 gives "14h30". Hours are not padded.
        if(DateFormat.is24HourFormat(aContext)){
            timeString = aDate.getHours() + "h";
            // Pads single-digit minutes so that 7 minutes reads "07", not "7".
            if(String.valueOf(aDate.getMinutes()).length() == 1){
                timeString += "0" + aDate.getMinutes();
            }else {
                timeString += aDate.getMinutes();
            }
        }else{
            // In 12-hour mode the locale's own time format is used as is.
            timeString = DateFormat.getTimeFormat(aContext).format(aDate);
        }
        // The pattern always yields a day name, so the string is never empty here.
        date = date.substring(0, 1).toUpperCase() + date.substring(1) ;
        return date + " " + linkWord + " " + timeString;
    }

    /**
     * Constructs a title for the result in function of its type.
     *
     * @param aContext context in which the process is running
     * @param aResult the ParsedResult to be analyzed.
     * @return the succinct title.
     */
    public static String getTitle(Context aContext, ParsedResult aResult ) {
        String title;
        // Each case casts to the ParsedResult subclass that matches its type. Anything else falls
        // to default, which takes the result's display text.
        switch(aResult.getType()){
            case ADDRESSBOOK:
                title = getTitleForContact(aContext, (AddressBookParsedResult)aResult);
                break;
            case EMAIL_ADDRESS:
                title = getTitleForEmail(aContext, (EmailAddressParsedResult)aResult);
                break;
            case URI:
                title = getTitleForURI(aContext, (URIParsedResult)aResult);
                break;
            case TEL:
                title = getTitleForTel(aContext, (TelParsedResult)aResult);
                break;
            case SMS:
                title = getTitleForSMS(aContext, (SMSParsedResult)aResult);
                break;
            case GEO:
                title = getTitleForGeo(aContext, (GeoParsedResult)aResult);
                break;
            case CALENDAR:
                title = getTitleForCalendar(aContext, (CalendarParsedResult)aResult);
                break;
            case WIFI:
                title = getTitleForWifi(aContext, (WifiParsedResult)aResult);
                break;
            default:
                title = getTitleForText(aContext, aResult);
                break;
        }
        return title;
    }

    /**
     * Constructs a title for the result of type ADDRESSBOOK.
     *
     * @param aContext context in which the process is running
     * @param parsedEntry the ParsedResult to be analyzed.
     * @return the succinct title.
     */
    private static String getTitleForContact(Context aContext, AddressBookParsedResult parsedEntry){
        String title;
        // Only the first name is used. A null or empty array, or an empty first entry, falls back
        // to the type label.
        if(parsedEntry.getNames() != null && parsedEntry.getNames().length > 0 &&
                parsedEntry.getNames()[0] != null && !parsedEntry.getNames()[0].isEmpty()){
            title = parsedEntry.getNames()[0];
        }else{
            title = aContext.getString(R.string.teltavik_type_addressbook);
        }
        return title;
    }

    /**
     * Constructs a title for the result of type EMAIL_ADDRESS.
     *
     * @param aContext context in which the process is running
     * @param parsedEntry the ParsedResult to be analyzed.
     * @return the succinct title.
     */
    private static String getTitleForEmail(Context aContext, EmailAddressParsedResult parsedEntry){
        String title;
        if(parsedEntry.getEmailAddress() != null && !parsedEntry.getEmailAddress().isEmpty()){
            title = aContext.getString(R.string.email_to) + " " + parsedEntry.getEmailAddress();
        }else{
            title = aContext.getString(R.string.teltavik_type_email_address);
        }
        return title;
    }

    /**
     * Constructs a title for the result of type URI.
     *
     * @param aContext context in which the process is running
     * @param parsedEntry the ParsedResult to be analyzed.
     * @return the succinct title.
     */
    private static String getTitleForURI(Context aContext, URIParsedResult parsedEntry){
        String title;
        if(parsedEntry.getURI() != null && !parsedEntry.getURI().isEmpty()){
            title = parsedEntry.getURI();
        }else{
            title = aContext.getString(R.string.teltavik_type_uri);
        }
        return title;
    }

    /**
     * Constructs a title for the result of type WIFI.
     *
     * @param aContext context in which the process is running
     * @param parsedEntry the ParsedResult to be analyzed.
     * @return the succinct title.
     */
    private static String getTitleForWifi(Context aContext, WifiParsedResult parsedEntry){
        String title;
        if (parsedEntry.getSsid() != null && !parsedEntry.getSsid().isEmpty()) {
            title = parsedEntry.getSsid();
        } else {
            title = aContext.getString(R.string.teltavik_type_wifi);
        }
        return title;
    }

    /**
     * Constructs a title for the result of type GEO.
     *
     * @param aContext context in which the process is running
     * @param parsedEntry the ParsedResult to be analyzed.
     * @return the succinct title.
     */
    private static String getTitleForGeo(Context aContext, GeoParsedResult parsedEntry){
        // Always the generic label; the coordinates are not used in the title.
        return aContext.getString(R.string.teltavik_type_geo);
    }

    /**
     * Constructs a title for the result of type TEL.
     *
     * @param aContext context in which the process is running
     * @param parsedEntry the ParsedResult to be analyzed.
     * @return the succinct title.
     */
    private static String getTitleForTel(Context aContext, TelParsedResult parsedEntry){
        String title;
        if (parsedEntry.getNumber() != null && !parsedEntry.getNumber().isEmpty()) {
            title = aContext.getString(R.string.tel_to) + " " + parsedEntry.getNumber();
        } else {
            title = aContext.getString(R.string.teltavik_type_tel);
        }
        return title;
    }

    /**
     * Constructs a title for the result of type SMS.
     *
     * @param aContext context in which the process is running
     * @param parsedEntry the ParsedResult to be analyzed.
     * @return the succinct title.
     */
    private static String getTitleForSMS(Context aContext, SMSParsedResult parsedEntry){
        String title;
        // Only the first recipient number is shown, even when several are present.
        if (parsedEntry.getNumbers() != null && parsedEntry.getNumbers().length > 0 &&
                parsedEntry.getNumbers()[0] != null && !parsedEntry.getNumbers()[0].isEmpty()) {
            title = aContext.getString(R.string.sms_to) + " " + parsedEntry.getNumbers()[0];
        } else {
            title = aContext.getString(R.string.teltavik_type_sms);
        }
        return title;
    }

    /**
     * Constructs a title for the result of type CALENDAR.
     *
     * @param aContext context in which the process is running
     * @param parsedEntry the ParsedResult to be analyzed.
     * @return the succinct title.
     */
    private static String getTitleForCalendar(Context aContext, CalendarParsedResult parsedEntry){
        String title;
        if (parsedEntry.getSummary() != null && !parsedEntry.getSummary().isEmpty()) {
           // The summary is prefixed with the type label, for example "<calendar label> Meeting".
           title = aContext.getString(R.string.teltavik_type_calendar) + " " + parsedEntry.getSummary();
        } else {
            title = aContext.getString(R.string.teltavik_type_calendar);
        }
        return title;
    }

    /**
     * Constructs a title for the result of type TEXT, and of the types without their own title.
     *
     * @param aContext context in which the process is running
     * @param parsedEntry the ParsedResult to be analyzed.
     * @return the succinct title.
     */
    private static String getTitleForText(Context aContext, ParsedResult parsedEntry){
        String title;
        if (parsedEntry.getDisplayResult() != null && !parsedEntry.getDisplayResult().isEmpty()) {
            title = parsedEntry.getDisplayResult();
        } else {
            title = aContext.getString(R.string.teltavik_type_text);
        }
        return title ;
    }

    /**
     * Retrieves a clickable url for a given String.
     *
     * @param url the url to transform
     * @return the clickable URL
     */
    public static Spannable getSpannableURL(String url){
    	if(url != null){
            if(url.startsWith("HTTP://")){
                url = "http" + url.substring(4);
            } else if(url.startsWith("HTTPS://")){
            	url = "https" + url.substring(5);
            }
    	}
        Spannable link;
    	URLSpan webUrl = new URLSpan(url);
    	link = new SpannableString(url);
        // The span covers the whole text. EXCLUSIVE_EXCLUSIVE keeps text later inserted at either
        // end outside the link.
        link.setSpan(webUrl, 0, url.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return link;
    }

    /**
     * Transform a type String into a localized type String
     *
     * @param s the type in English
     * @return the localized type
     */
    public static String getLocalPhoneType(Context context, String s){
        String type;
        // s must not be null. Matching is case-insensitive and by prefix, so "Home-Fax" matches
        // "home". The first match in this order wins.
        s = s.toLowerCase();
        if (s.startsWith(PHONE_TYPE_STRINGS[0])) {
            type = context.getResources().getString(R.string.phone_type_home);
        } else if (s.startsWith(PHONE_TYPE_STRINGS[1])) {
            type = context.getResources().getString(R.string.phone_type_work);
        } else if (s.startsWith(PHONE_TYPE_STRINGS[2])) {
            type = context.getResources().getString(R.string.phone_type_mobile);
        } else if (s.startsWith(PHONE_TYPE_STRINGS[3])) {
            type = context.getResources().getString(R.string.phone_type_fax);
        } else if (s.startsWith(PHONE_TYPE_STRINGS[4])) {
            type = context.getResources().getString(R.string.phone_type_pager);
        } else if (s.startsWith(PHONE_TYPE_STRINGS[5])) {
            type = context.getResources().getString(R.string.phone_type_main);
        } else if (s.startsWith(PHONE_TYPE_STRINGS[6])) {
            type = context.getResources().getString(R.string.phone_type_mobile);
        }else{
            // An unrecognised type gives an empty string rather than null.
            type = "";
        }
        return type ;
    }

    /**
     * Transform a type String into a localized type String
     *
     * @param s the type in English
     * @return the localized type
     */
    public static String getLocalEmailType(Context context, String s){
        String type;
        // s must not be null. Matching is case-insensitive prefix matching in array order; only
        // the first three entries are tested.
        s = s.toLowerCase();
        if(s.startsWith(EMAIL_TYPE_STRINGS[0])){
            type = context.getResources().getString(R.string.email_type_home);
        } else if (s.startsWith(EMAIL_TYPE_STRINGS[1])) {
            type = context.getResources().getString(R.string.email_type_work);
        } else if (s.startsWith(EMAIL_TYPE_STRINGS[2])) {
            type = context.getResources().getString(R.string.email_type_mobile);
        }else{
            type = "";
        }
        return type ;
    }

    /**
     * Transform a type String into a localized type String
     *
     * @param s the type in English
     * @return the localized type
     */
    public static String getLocalAddressType(Context context, String s){
        String type;
        // s must not be null. "home" is tested before "work", and anything else yields an empty
        // string.
        s = s.toLowerCase();
        if(s.startsWith(ADDRESS_TYPE_STRINGS[0])){
            type = context.getResources().getString(R.string.address_type_home);
        } else if (s.startsWith(ADDRESS_TYPE_STRINGS[1])) {
            type = context.getResources().getString(R.string.address_type_work);
        }else{
            type = "";
        }
        return type ;
    }


}
