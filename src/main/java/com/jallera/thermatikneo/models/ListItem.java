/*
 * Plain holder for one list row: its type, texts, icon and the listeners its controls use, plus
 * the view it was bound to. It has no logic of its own, and each setter only replaces its field.
 */
package com.jallera.thermatikneo.models;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.jallera.thermatikneo.utils.OnListClickListener;

/**
 * One row of a ListAdapter list. The item type picks the row layout; the texts are never null, so
 * the adapter can compare them with "".
 */
public class ListItem {

    /**
     * Fixed at construction, since there is no setter, so a row can't change layout after it is
     * made.
     */
    private int mItemType;
    private View mView;
    /**
     * Texts start as "", but the setters don't check for null, so the never-null rule holds only
     * while callers pass non-null strings.
     */
    private String mNumber = "";
    private String mMainText = "";
    private String mDescription = "";
    /**
     * The icon and all three listeners start null, meaning none is set.
     */
    private Drawable mMainIcon;
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener;
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;
    private OnListClickListener mOnListClickListener;

    public ListItem(int itemType) {
        mItemType = itemType;
    }

    public int getItemType() {
        return mItemType;
    }

    /**
     * The row view this item was last bound to, or null before binding.
     */
    public View getView() {
        return mView;
    }

    /**
     * Stores a reference to the view. Nothing here clears it, so it keeps the last view bound.
     */
    public void setView(View view) {
        mView = view;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public String getMainText() {
        return mMainText;
    }

    public void setMainText(String mainText) {
        mMainText = mainText;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public Drawable getMainIcon() {
        return mMainIcon;
    }

    public void setMainIcon(Drawable mainIcon) {
        mMainIcon = mainIcon;
    }

    public SeekBar.OnSeekBarChangeListener getOnSeekBarChangeListener() {
        return mOnSeekBarChangeListener;
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        mOnSeekBarChangeListener = listener;
    }

    public CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener() {
        return mOnCheckedChangeListener;
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    public OnListClickListener getOnListClickListener() {
        return mOnListClickListener;
    }

    public void setOnListClickListener(OnListClickListener listener) {
        mOnListClickListener = listener;
    }
}
