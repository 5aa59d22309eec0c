/*
 * RecyclerView adapter that draws ListItem rows, choosing a layout from each item's item type. The
 * list passed to the constructor is held by reference, so a caller that adds to or edits it, as
 * StatisticsActivity does, sees the change after notifying the adapter. Each ListViewHolder looks
 * up every optional view once, and a view its layout lacks stays null and is skipped when binding.
 * Binding copies non-empty texts and the icon into the row and sets the seek bar and switch
 * listeners. A row click goes to the item's own OnListClickListener.
 */
package com.jallera.thermatikneo.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jallera.thermatikneo.R;
import com.jallera.thermatikneo.models.ListItem;

import java.util.ArrayList;
import java.util.List;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ListViewHolder> {

    /**
     * The constructor replaces this initial empty list with the caller's list.
     */
    private List<ListItem> mListItems = new ArrayList<>();
    private Context mContext;

    public ListAdapter(Context context, List<ListItem> items) {
        mContext = context;
        mListItems = items;
    }

    /**
     * A null entry gets type 1, which has no case in onCreateViewHolder and so uses the simple
     * layout.
     */
    @Override
        public int getItemViewType(int position) {
        ListItem listItem = mListItems.get(position);

        if (listItem != null) {
            return listItem.getItemType();
        }
        return 1;
    }

    @NonNull
    @Override
    public ListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layoutId;
        // Types 7 and 71 are the statistics row and its header; any type not listed, 1 included,
        // falls through to simple_list_item.
        switch (viewType) {
            case 2:
                layoutId = R.layout.description_list_item;
                break;
            case 5:
                layoutId = R.layout.numbered_list_item;
                break;
            case 6:
                layoutId = R.layout.numbered_description_list_item;
                break;
            case 3:
                layoutId = R.layout.progress_list_item;
                break;
            case 4:
                layoutId = R.layout.switch_list_item;
                break;
            case 8:
                layoutId = R.layout.motor_progress_list_item;
                break;
            case 9:
                layoutId = R.layout.motor_position_list_item;
                break;
            case 7:
                layoutId = R.layout.statistics_list_item;
                break;
            case 71:
                layoutId = R.layout.statistics_list_item_header;
                break;
            default:
                layoutId = R.layout.simple_list_item;
                break;

        }

        // Inflated with attachToRoot false, because RecyclerView adds the view to the parent
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ListViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull ListViewHolder holder, int position) {
        holder.bindListItem(mListItems.get(position));
    }

    @Override
    public int getItemCount() {
        return mListItems.size();
    }

    public class ListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public View mItemView;
        public ListItem mListItem;
        public TextView mNumberText;
        public TextView mMainText;
        public TextView mDescriptionText;
        public ImageView mMainIcon;
        public SeekBar mSeekBar;
        public SwitchCompat mSwitchCompat;

        public int mViewType;

        /**
         * findViewById returns null for ids the inflated layout lacks, so each of these fields may
         * be null depending on the view type.
         */
        public ListViewHolder(View itemView, int viewType) {
            super(itemView);

            mItemView = itemView;
            mViewType = viewType;

            mNumberText = itemView.findViewById(R.id.numberText);
            mMainText = itemView.findViewById(R.id.mainText);
            mDescriptionText = itemView.findViewById(R.id.descriptionText);
            mMainIcon = itemView.findViewById(R.id.mainIcon);
            mSeekBar = itemView.findViewById(R.id.seekBar);
            mSwitchCompat = itemView.findViewById(R.id.switchCompat);

            // The whole row is clickable, whatever the view type.
            itemView.setOnClickListener(this);
        }

        public void bindListItem(ListItem item){
            mListItem = item;
            // A null item, which getItemViewType allows, binds nothing.
            if (item == null) return;
            // The item receives the row view it is now shown in, which changes as holders are
            // recycled.
            mListItem.setView(mItemView);

            // Number, main text and description must not be null, since equals is called on them;
            // an empty string leaves the view's current text untouched.
            if (!item.getNumber().equals("") && mNumberText != null){
                mNumberText.setText(item.getNumber());
            }

            if (!item.getMainText().equals("") && mMainText != null){
                mMainText.setText(item.getMainText());
            }

            if (!item.getDescription().equals("") && mDescriptionText != null){
                mDescriptionText.setText(item.getDescription());
            }

            if (item.getMainIcon() != null && mMainIcon != null){
                mMainIcon.setImageDrawable(item.getMainIcon());
            }

            SeekBar.OnSeekBarChangeListener seekBarChangeListener = item.getOnSeekBarChangeListener();
            // A null listener clears any listener from an earlier binding.
            if(mSeekBar != null){
                mSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
            }

            CompoundButton.OnCheckedChangeListener checkListener = item.getOnCheckedChangeListener();
            if (mSwitchCompat != null){
                // The switch shows the main text even when it is empty, and its listener is
                // replaced, with null removing the earlier one.
                mSwitchCompat.setText(item.getMainText());
                mSwitchCompat.setOnCheckedChangeListener(checkListener);
            }
        }

        @Override
        public void onClick(View view) {
           // Uses the item last bound to this holder; a null item has no listener.
           if (mListItem == null) return;
           OnListClickListener listener = mListItem.getOnListClickListener();
           if (listener != null){
               listener.onClick(mListItem);
           }
        }
    }
}
