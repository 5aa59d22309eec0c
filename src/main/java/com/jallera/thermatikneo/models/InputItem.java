package com.jallera.thermatikneo.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.jallera.thermatikneo.R;

/**
 * Tells an editor screen which property it edits and how. Types: 0 temperature, 1 selection from
 * the strings named selectionPrefix + number, 2 and 3 temperature differences, 4 time in seconds.
 */
public class InputItem implements Parcelable {

    private String mPropertyName;
    private int mType;
    private String mTitle;
    private String mDescription;
    private String mSelectionPrefix;

    public InputItem(String propertyName, int type, String title, String description) {
        this(propertyName, type, title, description, "");
    }

    public InputItem(String propertyName, int type, String title, String description,
                     String selectionPrefix) {
        mPropertyName = propertyName;
        mType = type;
        mTitle = title;
        mDescription = description;
        mSelectionPrefix = selectionPrefix;
    }

    protected InputItem(Parcel in) {
        this(in.readString(), in.readInt(), in.readString(), in.readString(), in.readString());
    }

    public String getPropertyName() {
        return mPropertyName;
    }

    public int getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getSelectionPrefix() {
        return mSelectionPrefix;
    }

    /**
     * Turns a value read from the controller into the text shown for it: the named option for a
     * selection (the number where no such string exists), else the number with its unit.
     */
    public String formatValue(Context context, int value) {
        switch (mType) {
            case 1:
                int resource = context.getResources().getIdentifier(mSelectionPrefix + value,
                        "string", context.getPackageName());
                return resource == 0 ? "" + value : context.getString(resource);
            case 4:
                return value + " " + context.getString(R.string.seconds);
            default:
                return value + " " + context.getString(R.string.celsius);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPropertyName);
        dest.writeInt(mType);
        dest.writeString(mTitle);
        dest.writeString(mDescription);
        dest.writeString(mSelectionPrefix);
    }

    public static final Creator<InputItem> CREATOR = new Creator<InputItem>() {
        @Override
        public InputItem createFromParcel(Parcel in) {
            return new InputItem(in);
        }

        @Override
        public InputItem[] newArray(int size) {
            return new InputItem[size];
        }
    };
}
