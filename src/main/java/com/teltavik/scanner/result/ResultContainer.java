/*
 * Parcelable holder for one scan result: the decoded text, where it came from and a timestamp.
 * Each source has its own constructor, and the Parcel constructor rebuilds an instance.
 * writeToParcel writes the type code, text and timestamp in that order, and the Parcel constructor
 * must read them in the same order.
 */
package com.teltavik.scanner.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.zxing.Result;
import com.garvatia.ws.datamodel.TQContent;

public class ResultContainer implements Parcelable {

    /**
     * Each value carries the integer written to the parcel. On reading, 1 and 2 map back to their
     * values and any other code becomes NULL.
     */
    public static enum ResultType {
        NULL(0), ZXING(1), WHITESNAP(2);
        private final int value;

        private ResultType(final int newValue) {
            value = newValue;
        }
    }

    private final ResultType type;
    private final String data;
    private final long timestamp;

    public ResultContainer(final Result result) {
        type = ResultType.ZXING;
        data = result.getText();
        timestamp = result.getTimestamp();
    }

    /**
     * Text comes from the first metadata entry, and the timestamp is the moment of construction
     * rather than anything in the content.
     */
    public ResultContainer(final TQContent content) {
        type = ResultType.WHITESNAP;
        data = content.metadata.get(0).value;
        timestamp = System.currentTimeMillis();
    }

    public ResultContainer(String iData, final long iTimeStamp) {
        type = ResultType.NULL;
        data = iData;
        timestamp = iTimeStamp;
    }

    public ResultType getResultType() {
        return type;
    }

    public String getText() {
        return data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(type.value);
        dest.writeString(data);
        dest.writeLong(timestamp);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public ResultContainer createFromParcel(final Parcel in) {
            return new ResultContainer(in);
        }

        public ResultContainer[] newArray(final int size) {
            return new ResultContainer[size];
        }
    };

    /**
     * An unknown type code such as 7 yields NULL rather than an exception.
     */
    public ResultContainer(final Parcel in) {
        final int type_int = in.readInt();
        switch (type_int) {
            case 1: type = ResultType.ZXING; break;
            case 2: type = ResultType.WHITESNAP; break;
            default: type = ResultType.NULL; break;}
        data = in.readString();
        timestamp = in.readLong();
    }
}
