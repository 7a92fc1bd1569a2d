package com.garvatia.ws.datamodel;

import java.io.Serializable;

/**
 * Holds the metadata attached to a content information
 *
 */
public class TQMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    // Label of the metadata, given as user to disambiguate
    public final String label;

    // Tag of the metadata, description of the information given by the metadata content
    public final String tag;

    // Value of the metadata
    public final String value;

    public TQMetadata(String label, String tag, String value) {
        this.label = label.equals("") ? value : label;
        this.tag = tag;
        this.value = value;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
