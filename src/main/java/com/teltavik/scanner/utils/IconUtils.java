package com.teltavik.scanner.utils;

import com.google.zxing.client.result.ParsedResultType;
import com.teltavik.scanner.R;

public class IconUtils {

	/** 
	 * Get the resource id of the icon associated to the result type parameter
	 * 
	 * @param aResultType the result type we want to get the icon from
	 */
	public static int getIconRes(ParsedResultType aResultType)
	{
		int iconRes;
		
		// A null type makes this switch throw NullPointerException.
		switch (aResultType) {

		case ADDRESSBOOK:
			iconRes = R.drawable.ic_carte_de_visite;
			break;

		case EMAIL_ADDRESS:
			iconRes = R.drawable.ic_mail;
			break;

		case URI:
			iconRes = R.drawable.ic_internet;
			break;

		case GEO:
			iconRes = R.drawable.ic_geoloc;
			break;

		case TEL:
			iconRes = R.drawable.ic_appel;
			break;

		case SMS:
			iconRes = R.drawable.ic_sms;
			break;

		case CALENDAR:
			iconRes = R.drawable.ic_agenda;
			break;

		case WIFI:
			iconRes = R.drawable.ic_wifi;
			break;

		// Types without their own icon, such as TEXT, ISBN or PRODUCT, get the text icon.
		default:
			iconRes = R.drawable.ic_texte;
			break;
		}

		return iconRes;
	}

}
