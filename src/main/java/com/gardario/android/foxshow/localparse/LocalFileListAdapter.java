/*
 * Feeds a RecyclerView of source tiles from a shared list of SourceItem and picks each row's look
 * by item id. An id of -1 is the external camera tile, 0 is the add tile, and any other id is a
 * local media file with thumbnail, duration and fps. Glide loads thumbnails, and the camera tile's
 * cached image is keyed by a CRC32 of its file so a new capture replaces the old one. Click and
 * long-press listeners must be set before rows are created, and mSelectedPosition decides which
 * file row shows its selection button.
 */
package com.gardario.android.foxshow.localparse;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.gardario.android.foxshow.GlobalFlags;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.model.SourceItem;
import com.gardario.android.foxshow.osmo.DjiStatusManager;
import com.gardario.android.foxshow.uvc.UvcCameraManager;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.tvutalkshow.R;

import dji.ux.widget.config.CameraConfigSSDWidget;
import dji.ux.widget.config.CameraConfigStorageWidget;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class LocalFileListAdapter extends RecyclerView.Adapter<LocalFileListAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, so edits made by the caller or by refreshItem are seen by
     * both sides and need a notify call to redraw.
     */
    private List<SourceItem> mItems;
    private Context mContext;
    /**
     * Receives row taps and, through the holder's selection button, onItemLongClick calls.
     */
    private ItemActionListener mItemClickListener;
    /**
     * Receives long presses on whole rows.
     */
    private ItemSelectListener mItemLongClickListener;

    /**
     * -1 means no row shows its selection button, since adapter positions start at 0.
     */
    private int mSelectedPosition = -1;

    public LocalFileListAdapter(Context mContext, List<SourceItem> mItems){
        this.mItems = mItems;
        this.mContext = mContext;
    }

    /**
     * Reads the whole file through a CheckedInputStream so every byte passes into the CRC32, then
     * returns its value. A failure to open or read propagates after cleanup, so -1 is never
     * returned. Errors while closing are swallowed.
     */
    public static long computeCrc32(File sourceFile) throws IOException
    {
        InputStream inputStream = null;
        CheckedInputStream cis = null;
        long expectedChecksum = -1;
        try
        {
            CRC32 crc32 = new CRC32();
            inputStream = new FileInputStream(sourceFile);
            cis = new CheckedInputStream(inputStream, crc32);
            byte[] buf = new byte[128];
            // The empty body is enough: reading alone updates the checksum, and read returns -1
            // only at end of file.
            while(cis.read(buf) >= 0)
            {
            }
            expectedChecksum = crc32.getValue();
        }
        finally
        {
            try
            {
                if (cis != null)
                {
                    // Closing the checked stream also closes the FileInputStream it wraps.
                    cis.close();
                }
            }
            catch (IOException e)
            {
            }
        }
        return expectedChecksum;
    }

    /**
     * Glide resolves the path, applies the given options such as signature, size or placeholder,
     * and sets the result on the image view asynchronously.
     */
    public void loadThumbnail(Context context, String filePath,
                                     RequestOptions options, ImageView target) {
        RequestBuilder<Drawable> builder = Glide.with(context).load(filePath);
        builder.apply(options);
        builder.into(target);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // A null list or null entry leaves the holder untouched, so a recycled row keeps whatever
        // it last showed.
        if(mItems == null) {
            return;
        }

        if(mItems.get(position) == null)
            return;

        SourceItem item = mItems.get(position);

        switch (item.getId()) {
            case -1: {
                try {
                    // Either an attached DJI product or a connected UVC camera counts as ready.
                    boolean isReady = (DjiStatusManager.getInstance().isProductReady() ||
                            UvcCameraManager.getInstance().isConnected());
                    // Both global flags are one-shot: the first bind of a -1 row clears them, and
                    // later binds leave widget visibility alone. If both are set, hide runs last
                    // and wins.
                    if (GlobalFlags.showConfigWidgets) {
                        GlobalFlags.showConfigWidgets = false;
                        holder.mCameraConfigStorageWidget.setVisibility(View.VISIBLE);
                        holder.mCameraConfigSSDWidget.setVisibility(View.VISIBLE);
                    }
                    if (GlobalFlags.hideConfigWidgets) {
                        GlobalFlags.hideConfigWidgets = false;
                        holder.mCameraConfigStorageWidget.setVisibility(View.GONE);
                        holder.mCameraConfigSSDWidget.setVisibility(View.GONE);
                    }
                    if (isReady) {
                        holder.mDeviceTitle.setText("");
                        // When a saved camera image exists, its CRC becomes the Glide signature.
                        // The cached thumbnail is then refetched whenever the file's contents
                        // change and reused otherwise.
                        if(TvuUtils.fileExists(TvuUtils.cameraImageDirPath)) {
                            //    create a Signature key based on CRC
                            final ObjectKey signature = new ObjectKey(Long.valueOf(computeCrc32(new File(TvuUtils.cameraImageDirPath))));
                            // The image is decoded at 200 pixels and center-cropped, and the logo
                            // is cleared so only the image shows.
                            loadThumbnail(holder.itemView.getContext(), TvuUtils.cameraImageDirPath, new RequestOptions().signature(signature).override(200).centerCrop(), holder.mThumb);

                            holder.mLogo.setImageDrawable(null);
                        } else {

                            // With no saved image a logo stands in instead. DJI is checked first,
                            // so its logo wins when both kinds of camera are attached.
                            if(DjiStatusManager.getInstance().isProductReady()) {
                                holder.mThumb.setImageDrawable(null);

                                holder.mLogo.setImageDrawable(mContext.getDrawable(R.drawable.ic_dji_logo_svg_vector));
                            } else {
                                if(UvcCameraManager.getInstance().isConnected()) {
                                    holder.mThumb.setImageDrawable(null);

                                    holder.mLogo.setImageDrawable(mContext.getDrawable(R.drawable.ic_uvc_logo_svg_vector));
                                }
                            }
                        }
                    } else {
                        // With no camera attached, the tile shows only the external device title.
                        holder.mThumb.setImageDrawable(null);
                        holder.mLogo.setImageDrawable(null);
                        holder.mDeviceTitle.setText(mContext.getString(R.string.str_title_external_device));
                    }
                } catch(Exception ex) {
                    // Any failure above, such as an IOException from the CRC read, falls back to
                    // the same look as the no-camera case.
                    Logger.error("LocalParseDialog", "onBindViewHolder: " + ex.getMessage());
                    holder.mThumb.setImageDrawable(null);
                    holder.mLogo.setImageDrawable(null);
                    holder.mDeviceTitle.setText(mContext.getString(R.string.str_title_external_device));
                }
                // The camera tile never shows a selection button or a duration.
                holder.isSelected.setVisibility(View.GONE);
                holder.mDuration.setText("");
            }
            break;
            case 0: {
                // The add tile shows its icon, while the selection button, duration and title are
                // blanked.
                holder.mLogo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_add_svg));
                holder.isSelected.setVisibility(View.GONE);
                holder.mDuration.setText("");
                holder.mDeviceTitle.setText("");

            }
            break;
            default: {
                // The button is hidden for an item marked selected while LocalParseUtil reports
                // running threads. Otherwise only the row at mSelectedPosition shows it; for
                // example, position 3 with mSelectedPosition 3 and no threads is visible.
                boolean isVisible = (!item.isSelected() || !LocalParseUtil.getInstance().hasThreads());
                holder.isSelected.setVisibility((position == mSelectedPosition && isVisible) ? View.VISIBLE : View.GONE);
                String path = item.getPath();
                // Placeholder and error image are the same drawable, so a path Glide cannot decode
                // looks the same as one still loading.
                RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.ic_load_img_error)
                        .error(R.drawable.ic_load_img_error).centerCrop();
                loadThumbnail(holder.itemView.getContext(), path, requestOptions, holder.mThumb);
                //加载时长
                long time = item.getDuration() / 1000;
                if( time != 0) {
                    if(time >= 3600L) {
                        holder.mDuration.setText(String.format("%02d:%02d:%02d",
                                time/3600,
                                (time % 3600) / 60,
                                (time % 60)));
                    } else {
                        holder.mDuration.setText(String.format("%02d:%02d",
                                (time % 3600) / 60,
                                (time % 60)));
                    }
                }
                /**
                 * 加载Fps信息
                 */
                if(null != item.getFileInfoBean() && item.getFileInfoBean().getFps() != 0) {
                    // Adding 0.5 before the int cast rounds to the nearest whole frame rate, so
                    // 29.97 becomes 30 and 23.5 becomes 24. An fps of 0 or missing file info
                    // clears the field.
                    String str = String.valueOf((int)(item.getFileInfoBean().getFps() + 0.5));
                    holder.mFps.setText(String.format("Fps: %.5s", str));
                } else {
                    holder.mFps.setText("");
                }
                holder.mDeviceTitle.setText("");

            }
            break;
        }
        //根据选中状态设置背景
        if (item.isSelected()) {
            holder.mConstraintLayout.setBackground(mContext.getDrawable(R.drawable.multi_source_list_select_bg));
        } else {
            holder.mConstraintLayout.setBackground(mContext.getDrawable(R.drawable.multi_source_list_bg));

        }

    }


    public void setOnItemClickListener(ItemActionListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    public void setOnItemLongClickListener(ItemSelectListener itemLongClickListener) {
        this.mItemLongClickListener = itemLongClickListener;
    }


    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    /**
     * Swaps the item at position for a fresh empty SourceItem in the shared list and rebinds just
     * that row. The position must be within the list, or the remove throws.
     */
    public void refreshItem(int position){
        mItems.remove(position);
        SourceItem item = new SourceItem();
        mItems.add(position,item);
        notifyItemChanged(position);
    }

    /**
     * Only stores the position and notifies nothing, so rows change only when they are next bound.
     */
    public void setSelectedPosition(int mSelectedPosition) {
        this.mSelectedPosition = mSelectedPosition;
    }

    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }

    /**
     * Returning the id makes -1, 0 and each file id its own view type, so holders are recycled
     * only among items with the same id.
     */
    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).getId();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed so the holder can size itself from the list's width.
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.multi_soruce_list_item, parent, false), parent);
        // Listeners are attached only if they were set before this holder was created. The
        // position is read at tap time, so it stays correct after inserts and removes.
        if (mItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
            });
        }
        if (mItemLongClickListener != null) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mItemLongClickListener.onItemSelect(v, holder.getAdapterPosition());
                    // Returning true consumes the long press so the click listener does not also
                    // fire.
                    return true;
                }
            });
        }
        return holder;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        Button isSelected;
        TextView mDuration;
        ImageView mThumb;
        ImageView mLogo;
        TextView mFps;
        TextView mDeviceTitle;
        ConstraintLayout mConstraintLayout;
        CameraConfigStorageWidget mCameraConfigStorageWidget;
        CameraConfigSSDWidget mCameraConfigSSDWidget;

        public ViewHolder(View itemView, ViewGroup parent) {
            super(itemView);
            // Read before binding; a parent not yet laid out has width 0, which gives the row a
            // height of 0.
            int width = parent.getWidth();
            ButterKnife.bind(this, itemView);
            //设置其高度为宽度的9/50
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(mConstraintLayout.getLayoutParams());
            // The height is 9/50 of the parent width, rounded. A width of 1000 gives 180, and 1080
            // gives 194.4, which becomes 194.
            layoutParams.height = (int) (width / 50.0 * 9 + 0.5);
            mConstraintLayout.setLayoutParams(layoutParams);
        }

        /**
         * Logs the tap, then reports it to the click listener's onItemLongClick with the button as
         * the view. The selection button therefore takes the long-press path rather than a plain
         * click.
         */
        public void onViewClicked() {
            AnalyticsTracker.getInstance().logClick(R.id.isSelected);
            if(mItemClickListener != null) {
                mItemClickListener.onItemLongClick(isSelected, getAdapterPosition());
            }
        }

    }


}
