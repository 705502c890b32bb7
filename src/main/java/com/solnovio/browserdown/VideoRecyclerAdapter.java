/*
 * Shows a flat list of ListItem entries as two row kinds, date headers and video cards, and lets
 * the user open, select and delete the videos. Each bind sets listeners through populateItemRows:
 * a tap opens the file or, in selection mode, toggles it, and a long press starts an ActionMode.
 * multiSelect and the selected positions are shared between the holders and actionModeCallbacks.
 * The callbacks set the flag when the mode is created, delete the selected files from its menu
 * item and reset the selection when the mode ends.
 */
package com.solnovio.browserdown;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.solnovio.browserdown.fragments.NotificationsFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Entries are read by adapter position. getType on each entry chooses the view type, and the
     * DateItem and GeneralItem casts in onBindViewHolder rely on that type matching the entry's
     * class.
     */
    List<ListItem> consolidatedList = new ArrayList<>();
    private Context mContext;
    private ActionMode mActionMode;
    private Boolean multiSelect = false;
    /**
     * Adapter positions of the selected video rows. They are boxed Integers, so
     * selectedItems.remove(v) with an Integer v removes that value, not the element at index v.
     */
    private ArrayList<Integer> selectedItems = new ArrayList<>();
    NotificationsFragment notificationsFragment;

    @Override
    public int getItemViewType(int position) {
        return consolidatedList.get(position).getType();
    }

    public VideoRecyclerAdapter(Context context, List<ListItem> consolidatedChecked, NotificationsFragment notificationsFragment) {
        this.consolidatedList = consolidatedChecked;
        mContext = context;
        this.notificationsFragment = notificationsFragment;
    }

    /**
     * Replaces the list reference and rebinds every row. selectedItems is left unchanged, so any
     * positions in it now index the new list.
     */
    public void refreshVideo(List<ListItem> consolidatedChecked) {
        consolidatedList = consolidatedChecked;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // 0 = date header, 1 = video row
        switch (viewType) {
            case 0:
                View title = inflater.inflate(R.layout.item_loading, parent, false);
                holder = new DateViewHolder(title);
                break;
            case 1:
                View row = inflater.inflate(R.layout.save_row, parent, false);
                holder = new GeneralViewHolder(row);
                break;
        }

        // Any view type other than 0 or 1 returns a null holder.
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 0:
                DateItem dateItem = (DateItem) consolidatedList.get(position);
                DateViewHolder dateViewHolder = (DateViewHolder) holder;
                dateViewHolder.tv_timeline_time.setText(dateItem.getDate());
                break;
            case 1:
                GeneralItem generalItem = (GeneralItem) consolidatedList.get(position);
                GeneralViewHolder generalViewHolder = (GeneralViewHolder) holder;
                generalViewHolder.tv_timeline_horizontal_card_name.setText(generalItem.getPojoOfJsonArray().getName());
                // The check mark is recomputed from selectedItems on each bind, so a recycled
                // holder shows the state of its new position.
                generalViewHolder.check_image.setVisibility(selectedItems.contains(position) ? View.VISIBLE : View.GONE);
                Glide.with(mContext)
                        .load(Uri.fromFile(new File(generalItem.getPojoOfJsonArray().getFullPath())))
                        .into(generalViewHolder.iv_horizontal_card_image);
                generalViewHolder.media_details.setText("dkdkdkdkdkd");
                populateItemRows(generalViewHolder, position);
                break;
        }
    }

    private void populateItemRows(final GeneralViewHolder viewHolder, final int position){

        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                    // While already selecting, the long press is left unconsumed.
                    if(multiSelect){
                        return false;
                     }
                    if (!multiSelect) {
                        // startActionMode runs onCreateActionMode, which sets multiSelect to true,
                        // before it returns. Only then can selectItem, which ignores calls while
                        // multiSelect is false, add this row. The title then reads, for example,
                        // "1 selected".
                        mActionMode = ((AppCompatActivity) v.getContext()).startActionMode(actionModeCallbacks);
                        viewHolder.selectItem(viewHolder.getAdapterPosition());
                        mActionMode.setTitle(String.valueOf(selectedItems.size()) + " selected");
                    }
                    return true;
            }

        });

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(multiSelect) {
                    // Toggles the row by its adapter position at click time, then refreshes the
                    // count in the title.
                    viewHolder.selectItem(viewHolder.getAdapterPosition());
                    mActionMode.setTitle(String.valueOf(selectedItems.size()) + " selected");
                }else {
                    GeneralItem generalItem = (GeneralItem) consolidatedList.get(position);
                    try {
                        File file = new File(generalItem.getPojoOfJsonArray().getFullPath());
                        Uri uri = FileProvider.getUriForFile(viewHolder.itemView.getContext(), viewHolder.itemView.getContext().getPackageName(), file);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                        String ext = Helper.fileExt(file.getAbsolutePath());
                        String mimeType = mimeTypeMap.getMimeTypeFromExtension(ext);
                        // From Android N on, the file goes through the FileProvider registered
                        // under the package name, with read permission granted; earlier versions
                        // get a plain file URI. The MIME type is looked up from the extension
                        // through MimeTypeMap and may be null.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(uri, mimeType);
                        } else {
                            intent.setDataAndType(Uri.fromFile(file), mimeType);
                        }
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        viewHolder.itemView.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // Only ActivityNotFoundException, raised when no app accepts the intent,
                        // is caught and shown here.
                        Snackbar.make(viewHolder.itemView, "File is not video", Snackbar.LENGTH_SHORT).show();
                    }
                }
            }
        });


    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return consolidatedList != null ? consolidatedList.size() : 0;
    }


    class DateViewHolder extends RecyclerView.ViewHolder {
        protected TextView tv_timeline_time;

        public DateViewHolder(View view) {
            super(view);
            this.tv_timeline_time = view.findViewById(R.id.tv_timeline_time);

        }
    }

    class GeneralViewHolder extends RecyclerView.ViewHolder {
        protected CardView timeline_obj_cardview;
        protected TextView tv_timeline_horizontal_card_name;
        protected ImageView iv_horizontal_card_image;
        protected ImageView check_image;
        protected TextView media_details;

        public GeneralViewHolder(View view) {
            super(view);
            this.timeline_obj_cardview = view.findViewById(R.id.timeline_obj_cardview);
            this.tv_timeline_horizontal_card_name = view.findViewById(R.id.tv_timeline_horizontal_card_name);
            this.iv_horizontal_card_image = view.findViewById(R.id.iv_horizontal_card_image);
            this.check_image = view.findViewById(R.id.check_image);
            this.check_image.setVisibility(View.GONE);
            this.media_details = view.findViewById(R.id.media_details);
        }

        /**
         * Toggles position v in selectedItems together with its check mark, but only while
         * multiSelect is true. The contains check before add keeps each position in the list at
         * most once.
         */
        void selectItem(Integer v) {
            if (multiSelect) {

                if (selectedItems.contains(v)) {
                    selectedItems.remove(v);
                    check_image.setVisibility(View.GONE);
                } else {
                    selectedItems.add(v);
                    check_image.setVisibility(View.VISIBLE);

                }
            }
        }
    }

    /**
     * Drives selection mode. Creating the mode turns multiSelect on and adds a single "Delete"
     * menu item. Destroying it, whether after a delete or a dismissal, resets the selection.
     */
    private final ActionMode.Callback actionModeCallbacks= new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            multiSelect = true;
            menu.add("Delete");
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that prepare left the menu unchanged.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Resolve all selected positions before removing anything, so indices stay valid
            List<GeneralItem> toDelete = new ArrayList<>();
            for (Integer position : selectedItems) {
                toDelete.add((GeneralItem) consolidatedList.get(position));
            }
            // Each item is removed from the list by lookup rather than by index, and the file at
            // its full path is deleted from storage. For example, with positions 2 and 5 selected,
            // both items are already resolved, so removing the first cannot shift the second.
            for (GeneralItem generalItem : toDelete) {
                consolidatedList.remove(generalItem);
                String fullPath = generalItem.getPojoOfJsonArray().getFullPath();
                File file = new File(fullPath);
                file.delete();
            }
            // The list is then replaced by a fresh result of notificationsFragment.loadDrectory(),
            // so the rows shown next come from that reload rather than from the removals above.
            consolidatedList = notificationsFragment.loadDrectory();
            // finish ends the mode, which runs onDestroyActionMode; its notifyDataSetChanged then
            // displays the list just assigned, so the assignment must come first.
            mode.finish();
            return true;
        }


        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaves selection mode, forgets all positions and rebinds every row, so each check
            // mark is hidden.
            multiSelect = false;
            selectedItems.clear();
            notifyDataSetChanged();
        }
    };
}
