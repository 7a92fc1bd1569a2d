package com.garvatia.ws.datamodel;

/**
 * Class holding the urls coming from QR and 2D codes
 *
 */
public class TQURL {


    // Label of the url, human readable disambiguation of its usage
    public final String label;

    // The full url triggered
    public final String url;

    // The tag, type of the url (smarturl, url, applink,...)
    public final String tag;

    public TQURL(String label, String url, String tag) {
        this.label = label.equals("") ? url : label;
        this.url = url;
        this.tag = tag;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
