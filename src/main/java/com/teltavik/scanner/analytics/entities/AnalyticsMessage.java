package com.teltavik.scanner.analytics.entities;

import java.util.List;

import org.json.JSONArray;

/** Analytics message entity, referencing a list of events */
public class AnalyticsMessage {

    /* class tag. */
    public static final String TAG = "AnalyticsMessage";

    private List<AnalyticsEvent> mEvents;

    /** @return Events of current message */
    public List<AnalyticsEvent> getEvents() {
        return mEvents;
    }

    /**
     * Set events to add to current message
     * @param aEvents Events for current message
     */
    public void setEvents(List<AnalyticsEvent> aEvents) {
        this.mEvents = aEvents;
    }

    /**
     * Get JSON representation of current message
     * @return JSON representation of current message
     */
    public JSONArray getJSON() {
        // Returns null both when no list was set and when it is empty, so callers must handle
        // null; an empty array is never produced. Events keep list order, and each element must be
        // non-null.
        if(mEvents != null) {

            if(mEvents.size() > 0) {
                JSONArray array = new JSONArray();

                for(int i = 0; i < mEvents.size(); i++) {
                    array.put(mEvents.get(i).getJSON());
                }

                return array;
            } else {
                return null;
            }

        } else {
            return null;
        }
    }
}
