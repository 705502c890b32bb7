/*
 * Shows a map of grouped media files as a vertical list. Each map entry becomes one row with its
 * key as a heading, a banner ad and a nested three-column grid run by a SubItemAdapter. Row
 * positions follow the map's iteration order, and the same order yields the group index handed to
 * each SubItemAdapter and later parsed back when deleting. The adapter holds the multi-select
 * state that the grids reach through this reference; the action mode callback deletes the selected
 * files, reloads the map from NotificationsFragment and clears the selection.
 */
package com.solnovio.browserdown;

import android.content.Context;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.solnovio.browserdown.fragments.NotificationsFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NewVideoRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * Each key is the heading of a group and its value is that group's files. Because this is a
     * HashMap, rows come in its iteration order, which stays fixed only while the map is
     * unchanged.
     */
    HashMap<String, List<PojoOfJsonArray>> consolidatedList = new HashMap<>();
    private Context mContext;
    /**
     * One pool shared by every nested grid, so item views can be reused across rows.
     */
    private RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();
    public Boolean multiSelect = false;
    /**
     * Keys of the form group index, dash, index within the group, as parsed in
     * onActionItemClicked.
     */
    public  ArrayList<String> selectedItems = new ArrayList<String>();
    public ActionMode mActionMode;
    NotificationsFragment notificationsFragment;
    public NewVideoRecyclerAdapter(Context context, HashMap<String, List<PojoOfJsonArray>> consolidatedList, NotificationsFragment notificationsFragment) {
        this.consolidatedList = consolidatedList;
        this.mContext = context;
        this.notificationsFragment = notificationsFragment;
    }

    /**
     * Replaces the whole map and rebinds every row.
     */
    public void refreshVideo(HashMap<String, List<PojoOfJsonArray>> consolidatedList_) {
        consolidatedList = consolidatedList_;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is ignored.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
        return new DateViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // For position 2 the loop skips two entries, i reaches 2 and the third entry is bound. So
        // i equals position when it is passed on as the group index.
        int i =0;
        Iterator<Map.Entry<String, List<PojoOfJsonArray>>> hashMapIterator = consolidatedList.entrySet().iterator();
        Log.d( "entrv1", position+"");
        // Walk the map to the entry at this adapter position
        while (hashMapIterator.hasNext()){
            if( i != position ) {
                hashMapIterator.next();
                i++;
                continue;
            }
            Map.Entry<String, List<PojoOfJsonArray>> mapElement = hashMapIterator.next();

            Log.d( "entrv1", mapElement.getKey() +  " = " + mapElement.getValue() );

            ((DateViewHolder) holder).tv_timeline_time.setText(mapElement.getKey()+"");
            // A new banner request is made each time a row is bound.
            AdRequest adRequest = new AdRequest.Builder().build();
            ((DateViewHolder) holder).adview_in_recyclerview.loadAd(adRequest);

            GridLayoutManager gridLayoutManager = new GridLayoutManager( ((DateViewHolder) holder).rv_sub_item.getContext() , 3);
            // Lets the nested grid prefetch the whole group when the row first scrolls in.
            gridLayoutManager.setInitialPrefetchItemCount(mapElement.getValue().size());
            SubItemAdapter subItemAdapter = new SubItemAdapter
                    ( ((DateViewHolder) holder).tv_timeline_time.getContext() , mapElement.getValue(), this, String.valueOf(i));  // the list of subitem data we will need to present

            ((DateViewHolder) holder).rv_sub_item.setLayoutManager(gridLayoutManager);
            ((DateViewHolder) holder).rv_sub_item.setAdapter(subItemAdapter);
            ((DateViewHolder) holder).rv_sub_item.setRecycledViewPool(viewPool);
            break;
        }
    }

    @Override
    public int getItemCount() {
        // A null map counts as no rows.
        return consolidatedList != null ? consolidatedList.size() : 0;
    }

    // Here we are creating general viewholder class
    public class GeneralViewHolder extends RecyclerView.ViewHolder {
        protected TextView tv_timeline_horizontal_card_name;
        protected ImageView iv_horizontal_card_image;
        protected ImageView check_image;
        protected TextView media_details;
        protected CardView timeline_obj_cardview;

        /**
         * The check mark starts hidden, and selectItem shows it only while the item is selected.
         */
        public GeneralViewHolder(View v) {
            super(v);
            timeline_obj_cardview = v.findViewById(R.id.timeline_obj_cardview);
            tv_timeline_horizontal_card_name = v.findViewById(R.id.tv_timeline_horizontal_card_name);
            iv_horizontal_card_image = v.findViewById(R.id.iv_horizontal_card_image);
            check_image = v.findViewById(R.id.check_image);
            check_image.setVisibility(View.GONE);
            media_details = v.findViewById(R.id.media_details);
        }

        /*******   Method which selects the item and add the item to a list , When clicked  **********/
        // This function is used to select the item and add it to the selected items list
        void selectItem(String type) {
            // Outside multi-select mode a tap leaves the selection unchanged. Inside it, a second
            // tap on the same key removes that key, so a key appears at most once.
            if (multiSelect) {
                if (selectedItems.contains(type)) {
                    selectedItems.remove(type);
                    check_image.setVisibility(View.GONE);
                } else {
                    selectedItems.add(type);
                    check_image.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    /*******    Action mode onclicklistener to perform action on the item  **********/
    public final ActionMode.Callback actionModeCallbacks = new ActionMode.Callback(){

        @Override
        public boolean onCreateActionMode (ActionMode mode, Menu menu) {
            // Turning on multiSelect lets selectItem record taps. Returning true starts the mode
            // with its single Delete item.
            multiSelect = true;
            menu.add("Delete");

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returns false because the menu built in onCreateActionMode never changes.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Any action item deletes, since Delete is the only one. For the key 1-3 the loop
            // passes the first entry, takes the second, and deletes the file at index 3 of its
            // list. The map itself is not edited during the loop, so every key still points at the
            // same file.
            for(String selectedItem : selectedItems){
                int i =0, selectedIndex = 0;
                Iterator<Map.Entry<String, List<PojoOfJsonArray>>> hashMapIterator = consolidatedList.entrySet().iterator();
                // Selected items are "<group index>-<index in group>"
                String selectedSplit[] = selectedItem.split("-");
                i = Integer.parseInt(selectedSplit[0]);
                selectedIndex = Integer.parseInt(selectedSplit[1]);
                int j = 0;
                // A group index beyond the end of the map leaves the loop without deleting
                // anything.
                while(hashMapIterator.hasNext()){
                    if(j == i){
                        Map.Entry<String, List<PojoOfJsonArray>> mapElement = hashMapIterator.next();

                        Log.d( "entrv1", mapElement.getKey() +  " = " + mapElement.getValue() );

                        String fullPath = mapElement.getValue().get(selectedIndex).getFullPath();
                        new File( fullPath ).delete();
                        break;
                    }
                    hashMapIterator.next();
                    j++;
                }

            }
            // The map is rebuilt from the files left on disk. The rows are redrawn by
            // notifyDataSetChanged in onDestroyActionMode, which mode.finish triggers.
            consolidatedList = notificationsFragment.loadDrectoryHashMap();
            mode.finish();            // Action picked, so close the CAB

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, including by the back button. It leaves multi-select,
            // drops the selection and rebinds every row.
            multiSelect = false;
            selectedItems.clear();
            notifyDataSetChanged();

        }
    };




    /**
     * Holds the heading, nested grid and banner views of the item_loading layout, which every row
     * uses.
     */
    class DateViewHolder extends RecyclerView.ViewHolder{
        protected TextView tv_timeline_time;
        protected RecyclerView rv_sub_item;
        protected AdView adview_in_recyclerview;
        public DateViewHolder(View v) {
            super(v);
            tv_timeline_time = v.findViewById(R.id.tv_timeline_time);
            rv_sub_item = v.findViewById(R.id.rv_sub_item);
            adview_in_recyclerview = v.findViewById(R.id.adview_in_recyclerview);
        }
    }

    private void populateItemRows(final GeneralViewHolder viewHolder, final int position) {
    }



}
