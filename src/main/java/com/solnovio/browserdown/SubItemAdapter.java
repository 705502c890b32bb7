/*
 * Binds a list of saved media files to save_row cards, showing each file's name, a Glide thumbnail
 * and a duration read through RxFFmpegInvoke. Selection state lives in the NewVideoRecyclerAdapter
 * passed in: its multiSelect flag, selectedItems list and mActionMode are read and changed here.
 * Each row is keyed there as firstInteger + "-" + position. A tap in selection mode toggles the
 * row and otherwise opens the file in an external viewer, while a long press starts the action
 * mode and selects the row.
 */
package com.solnovio.browserdown;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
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

import io.microshow.rxffmpeg.RxFFmpegInvoke;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SubItemAdapter extends RecyclerView.Adapter<SubItemAdapter.SubItemViewHolder>{
    /**
     * Backing list read by position in onBindViewHolder, getItemCount and the tap handler. The
     * constructor keeps the caller's reference, so later changes to that list show only after a
     * notify call.
     */
    private List<PojoOfJsonArray> subItemList;
    private Context mContext;
    HashMap<String, List<PojoOfJsonArray>> consolidatedList = new HashMap<>();
    private RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();
    private ArrayList<Integer> selectedItems = new ArrayList<>();
    NewVideoRecyclerAdapter newVideoRecyclerAdapter;
    // Set here, not in onCreateViewHolder: the shared view pool can hand bind holders that this
    // adapter never created.
    RxFFmpegInvoke rxFFmpegInvoke = RxFFmpegInvoke.getInstance();
    /**
     * Prefix of every selection key built here. It keeps a position in this list apart from the
     * same position in a list with another prefix: position 2 becomes "3-2" under "3" and "4-2"
     * under "4".
     */
    private String firstInteger;
    NotificationsFragment notificationsFragment;
    SubItemAdapter(Context context, List<PojoOfJsonArray> subItemList, NewVideoRecyclerAdapter newVideoRecyclerAdapter, String firstInteger) {
        this.subItemList = subItemList;
        this.newVideoRecyclerAdapter = newVideoRecyclerAdapter;
        this.firstInteger = firstInteger;
    }

    @Override
    public SubItemAdapter.SubItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.save_row, viewGroup, false);
        return new SubItemAdapter.SubItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SubItemAdapter.SubItemViewHolder subItemViewHolder, int position) {
        PojoOfJsonArray pojoOfJsonArray = subItemList.get(position);
        // In selection mode the check mark follows the key set. Both branches set visibility,
        // because the holder may be recycled from a row with a different state.
        if(newVideoRecyclerAdapter.multiSelect){
            if(newVideoRecyclerAdapter.selectedItems.contains(firstInteger+"-"+position)){
                subItemViewHolder.check_image.setVisibility(View.VISIBLE);
            }else{
                subItemViewHolder.check_image.setVisibility(View.GONE);
            }
        }
        subItemViewHolder.tv_timeline_horizontal_card_name.setText(pojoOfJsonArray .getName());
        // Outside selection mode every row hides its check mark, so a recycled holder keeps no
        // mark from an ended selection.
        if(!newVideoRecyclerAdapter.multiSelect) {
            subItemViewHolder.check_image.setVisibility(View.GONE);
        }
        Glide.with(subItemViewHolder
                .tv_timeline_horizontal_card_name
                .getContext())
                .load(Uri.fromFile(new File(pojoOfJsonArray.getFullPath())))
                .into(subItemViewHolder.iv_horizontal_card_image);
       // On any failure (null info, no duration key, a non-numeric value) media_details stays
       // empty, so a pooled holder shows no duration left from another file.
       subItemViewHolder.media_details.setText("");
       try {
           String mediaInfo = rxFFmpegInvoke.getMediaInfo(pojoOfJsonArray.getFullPath());
           // The info is parsed as ';'-separated key=value fields, and only the first "duration"
           // field is used. For example, "duration=3723500ms" gives 3723500 ms: 1 hour, 62 - 60 =
           // 2 minutes and 3723 - 3720 = 3 seconds, shown as "01:02:03".
           String[] value = mediaInfo.split(";");
           for(int i= 0; i < value.length; i ++) {
               String[] detailsList = value[i].split("=");
               if (detailsList[0].equals("duration")) {
                   String duration = detailsList[1].replace("ms", "").trim();
                   BigDecimal milliseconds = new BigDecimal(duration);
                   // longValue drops any fraction, so "1500.7" becomes 1500 ms. The minute and
                   // second terms subtract whole hours and whole minutes so that each shows only
                   // its remainder.
                   Long converted = milliseconds.longValue();
                   @SuppressLint("DefaultLocale") String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(converted),
                           TimeUnit.MILLISECONDS.toMinutes(converted) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(converted)),
                           TimeUnit.MILLISECONDS.toSeconds(converted) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(converted)));
                   subItemViewHolder.media_details.setText(hms);
                   break;
               }
           }
       }catch (Exception e) {
           e.printStackTrace();
       }
        // Listeners are set again on every bind, so the handlers capture this bind's position and
        // replace those of the row the holder showed before.
        populateItemRows(subItemViewHolder, position);
    }

    @Override
    public int getItemCount() {
        return subItemList.size();
    }

    class SubItemViewHolder extends RecyclerView.ViewHolder {
        protected CardView timeline_obj_cardview;
        protected TextView tv_timeline_horizontal_card_name;
        protected ImageView iv_horizontal_card_image;
        protected ImageView check_image;
        protected TextView media_details;

        SubItemViewHolder(View view) {
            super(view);
            this.timeline_obj_cardview = view.findViewById(R.id.timeline_obj_cardview);
            this.tv_timeline_horizontal_card_name = view.findViewById(R.id.tv_timeline_horizontal_card_name);
            this.iv_horizontal_card_image = view.findViewById(R.id.iv_horizontal_card_image);
            this.check_image = view.findViewById(R.id.check_image);
            this.check_image.setVisibility(View.GONE);
            this.media_details = view.findViewById(R.id.media_details);
        }

        /**
         * Toggles key v in newVideoRecyclerAdapter.selectedItems and shows or hides the check mark
         * to match. It does nothing unless multiSelect is already true. A key is never stored
         * twice, because add runs only when contains fails.
         */
        void selectItem(String v) {
            if (newVideoRecyclerAdapter.multiSelect) {

                if (newVideoRecyclerAdapter.selectedItems.contains(v)) {
                    newVideoRecyclerAdapter.selectedItems.remove(v);
                    check_image.setVisibility(View.GONE);
                } else {
                    newVideoRecyclerAdapter.selectedItems.add(v);
                    check_image.setVisibility(View.VISIBLE);

                }
            }
        }
    }

    private void populateItemRows(final SubItemViewHolder viewHolder, final int position){

        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                    // While selecting, the long press is left unconsumed and nothing here changes.
                    if(newVideoRecyclerAdapter.multiSelect){
                        return false;
                     }
                    if (!newVideoRecyclerAdapter.multiSelect) {
                        if (newVideoRecyclerAdapter.mActionMode == null) {
                            newVideoRecyclerAdapter.mActionMode = ((AppCompatActivity) v.getContext()).startActionMode(newVideoRecyclerAdapter.actionModeCallbacks);
                        }
                        newVideoRecyclerAdapter.mActionMode = ((AppCompatActivity) v.getContext()).startActionMode(newVideoRecyclerAdapter.actionModeCallbacks);
                        // The row is selected only after the action mode is started, since
                        // selectItem ignores the call unless multiSelect is true. The title then
                        // counts all keys in the selection list, for example "1 selected".
                        viewHolder.selectItem(firstInteger+"-"+position);
                        newVideoRecyclerAdapter.mActionMode.setTitle(String.valueOf(newVideoRecyclerAdapter.selectedItems.size()) + " selected");
                    }
                    return true;
            }

        });

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(newVideoRecyclerAdapter.multiSelect) {
                    viewHolder.selectItem(firstInteger+"-"+position);
                    newVideoRecyclerAdapter.mActionMode.setTitle(String.valueOf(newVideoRecyclerAdapter.selectedItems.size()) + " selected");
                }else {
                    // From Android N on, the file is shared through the FileProvider whose
                    // authority is the package name, with read permission granted; earlier
                    // versions pass a plain file URI. The MIME type comes from the file extension
                    // and may be null.
                    PojoOfJsonArray pojoOfJsonArray = subItemList.get(position);
                    try {
                        File file = new File(pojoOfJsonArray.getFullPath());
                        Uri uri = FileProvider.getUriForFile(viewHolder.itemView.getContext(), viewHolder.itemView.getContext().getPackageName(), file);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                        String ext = Helper.fileExt(file.getAbsolutePath());
                        String mimeType = mimeTypeMap.getMimeTypeFromExtension(ext);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(uri, mimeType);
                        } else {
                            intent.setDataAndType(Uri.fromFile(file), mimeType);
                        }
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        viewHolder.itemView.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // Only ActivityNotFoundException, thrown when no app handles the intent,
                        // becomes this short snackbar; other exceptions propagate.
                        Snackbar.make(viewHolder.itemView, "File is not video", Snackbar.LENGTH_SHORT).show();
                    }
                }
            }
        });


    }
}
