/*
 * Shows the stored favourite walls as a reorderable list, reading them through Utils from the
 * "Favorites" SharedPreferences into an array. Each row has a handle whose colour shows whether
 * the wall is in the cycle. Tapping the handle flips that flag on the Wall object and in storage
 * together. Tapping the image opens a still-image or animated viewer, chosen by the id's ending.
 * Moves are written to storage first and the array is then reloaded from it, so the array and the
 * stored order match.
 */
package com.qualano.alessio.wallooppro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.qualano.alessio.wallooppro.common.Utils;
import com.qualano.alessio.wallooppro.model.Wall;

public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.ViewHolder> {

    private final Context mContext;
    /**
     * May be null; getItemCount then reports 0 rows.
     */
    private Wall[] walls;
    /**
     * Static colours shared by the adapter and its holders: green means the wall is in the cycle,
     * gray means it is not.
     */
    private static int green = Color.parseColor("#2a9d8f");
    private static int gray = Color.parseColor("#fcf7f9");

    public FavoritesAdapter(Context context) {
        mContext = context;
        updateImages();
    }

    /**
     * Reads the whole favourites list again and redraws every row. Call it after the stored
     * favourites change outside this adapter.
     */
    public void updateImages() {
        SharedPreferences preferences = mContext.getSharedPreferences("Favorites", Context.MODE_PRIVATE);
        walls = Utils.getFavoritesWallsArray(preferences);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(mContext)
                .inflate(R.layout.image_row_favorites_gallery_item, viewGroup, false);
        // Needs mContext to be an Activity, since containerHeight takes one. Every row gets the
        // same fixed height.
        itemView.getLayoutParams().height= Utils.containerHeight((Activity) mContext);
        return new ViewHolder(itemView, mContext);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        Wall wall = walls[i];
        // The colour is set on every bind because a recycled holder keeps the previous wall's
        // colour.
        if (wall.isCycleEnabled()) {
            viewHolder.getHandle().setBackgroundColor(green);
        } else {
            viewHolder.getHandle().setBackgroundColor(gray);
        }
        viewHolder.setWall(wall);
        String thumbUrl = Utils.getThumbUrlFromId(wall.getImageId());
        Glide.with(mContext).load(thumbUrl).into(viewHolder.getImageView());
    }

    /**
     * Moves the item in storage first, one neighbour swap at a time, and then reloads, so walls
     * matches the stored order before the move is shown. Always returns true.
     */
    public boolean onItemMove(int fromPosition, int toPosition) {
        SharedPreferences preferences = mContext.getSharedPreferences("Favorites", Context.MODE_PRIVATE);
        // Moving from 1 to 4 swaps (1,2), (2,3) and (3,4), which carries the item to position 4
        // and shifts the old items at 2 to 4 up by one. Moving from 4 to 1 steps by -1 through
        // (4,3), (3,2) and (2,1). When both positions are equal, no swap is made.
        int step = fromPosition < toPosition ? 1 : -1;
        for (int i = fromPosition; i != toPosition; i += step) {
            Utils.swapFavoritesArray(preferences, i, i + step);
        }
        preferences = mContext.getSharedPreferences("Favorites", Context.MODE_PRIVATE);
        walls = Utils.getFavoritesWallsArray(preferences);
        // Only the single move is reported rather than a full refresh, which lets RecyclerView
        // animate the drag.
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public int getItemCount() {
        if (walls != null) {
            return walls.length;
        } else {
            return 0;
        }
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final Context mContext;
        private final ImageView imageView;
        private final View handle;
        private Wall wall;

        public ViewHolder(View v, Context context) {
            // this is the view of the whole row
            super(v);
            mContext = context;
            imageView = (ImageView) v.findViewById(R.id.imageView);
            handle = v.findViewById(R.id.handle);

            getHandle().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the flag on the Wall object first, then stores it under the image id,
                    // then repaints the handle from the object's new value.
                    boolean newCycleEnabled = !wall.isCycleEnabled();
                    wall.setCycleEnabled(newCycleEnabled);
                    Utils.setCycleEnabledImageFavorites(mContext, wall.getImageId(), newCycleEnabled);
                    if (wall.isCycleEnabled()) {
                        getHandle().setBackgroundColor(green);
                    } else {
                        getHandle().setBackgroundColor(gray);
                    }
                }
            });

            getImageView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openImage();
                }

                private void openImage() {
                    // An id ending in "gif" or "mp4" opens DisplayGifActivity, and any other id
                    // opens DisplayImageActivity. For example, "a1.mp4" opens the animated viewer
                    // and "a1.jpg" opens the still one.
                    Class clazz = wall.getImageId().endsWith("gif") || wall.getImageId().endsWith("mp4") ? DisplayGifActivity.class : DisplayImageActivity.class;
                    Intent intent = new Intent(mContext, clazz);
                    intent.putExtra("EXTRA_IMAGE_ID", wall.getImageId());
                    // After this start, the transition is replaced with a slide in from the
                    // bottom, and the cast there needs mContext to be an Activity.
                    mContext.startActivity(intent);
                    ((Activity)mContext).overridePendingTransition(R.anim.slide_bottom_in,R.anim.nothing);
                }
            });
        }

        public ImageView getImageView() {
            return imageView;
        }

        public View getHandle() {
            return handle;
        }

        public void setWall(Wall wall) {
            this.wall = wall;
        }
    }

}
