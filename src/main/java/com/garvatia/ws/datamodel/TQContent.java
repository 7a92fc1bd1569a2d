package com.garvatia.ws.datamodel;

import com.garvatia.ws.network.TQContextManager;

import java.io.Serializable;
import java.util.List;

/**
 * Class to hold all the meta data and information of a recognized content
 *
 */
public class TQContent implements Serializable {

    private static final long serialVersionUID = 989671307048577119L;

    // The content ID that was queried to this content
    public final String contentID;

    // The database where it can be found
    public String database;

    // The list of metadata of this content
    public final List<TQMetadata> metadata;

    public TQContent(String id, List<TQMetadata> metaData) {
        this.contentID = id;
        this.metadata = metaData;
        this.database = TQContextManager.getContext().getDb();
    }
}
