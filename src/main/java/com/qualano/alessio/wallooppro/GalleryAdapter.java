/*
 * Shows one category's walls as a grid of thumbnails and opens a pager viewer when one is tapped.
 * The Category object owns the list: the adapter reads the size, image ids and section from it,
 * and shuffleImages reorders it in place before redrawing. On each bind the holder receives the
 * target activity class, the category's section and the position. The click listener sends the
 * section and position as extras.
 */
package com.qualano.alessio.wallooppro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.qualano.alessio.wallooppro.common.Utils;
import com.qualano.alessio.wallooppro.model.Category;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

    private Category category;
    private Context mContext;

    public GalleryAdapter(Category category, Context context) {
        this.category = category;
        mContext = context;
    }


    /**
     * Shuffles the Category's own order, so any other code holding the same Category object sees
     * the new order too. Every row is redrawn because every position may change.
     */
    public void shuffleImages() {
        category.shuffleImages();
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(mContext)
                .inflate(R.layout.image_row_gallery_item, viewGroup, false);
        // The cast needs an Activity context, and Utils.containerHeight sets the same height for
        // every row.
        itemView.getLayoutParams().height= Utils.containerHeight((Activity) mContext);

        return new ViewHolder(itemView, mContext);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        viewHolder.getImageView().setPadding(1, 1, 1, 1);
        category.getWall(i);

        // GIF categories open DisplayGifPagerActivity and all other categories open
        // DisplayImagePagerActivity. This is set on every bind because holders are recycled.
        viewHolder.setClazz(category.isGifCategory() ? DisplayGifPagerActivity.class : DisplayImagePagerActivity.class);
        // The position is the adapter index in the current order, which may be shuffled, not a
        // fixed id.
        viewHolder.setSectionAndPosition(category.getSection(), i);

        String thumbUrl = Utils.getThumbUrlFromId(category.getImageId(i));

        Glide.with(mContext).load(thumbUrl).into(viewHolder.getImageView());
    }

    @Override
    public int getItemCount() {
        return category.getGallerySize();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final Context mContext;
        private final ImageView imageView;
        private int section;
        private int position;
        private Class clazz;

        public ViewHolder(View v, Context context) {
            // this is the view of the whole row
            super(v);
            this.mContext = context;
            // The listener is attached once per holder and reads clazz, section and position only
            // when tapped, so it always uses the values from the latest bind.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(mContext, clazz);
                    intent.putExtra(
                            "com.qualano.alessio.blackwalls.SECTION",
                            section);
                    intent.putExtra(
                            "com.qualano.alessio.blackwalls.POSITION",
                            position);
                    // After starting the viewer, the default transition is replaced with a slide
                    // in from the bottom, and the cast there needs an Activity context.
                    mContext.startActivity(intent);
                    ((Activity)mContext).overridePendingTransition(R.anim.slide_bottom_in,R.anim.nothing);
                }
            });

            imageView = (ImageView) v.findViewById(R.id.imageView);
        }

        public void setSectionAndPosition(int section, int position) {
            this.section = section;
            this.position = position;
        }

        public void setClazz(Class clazz) {
            this.clazz = clazz;
        }

        public ImageView getImageView() {
            return imageView;
        }
    }
}
