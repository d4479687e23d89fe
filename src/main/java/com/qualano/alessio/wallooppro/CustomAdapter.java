/*
 * Shows a list of categories as picture rows in a RecyclerView and turns a tap on a row into one
 * of three actions. onBindViewHolder loads each row's picture with Glide and gives the holder its
 * category and position. The holder's click listener later reads that category and either opens a
 * video picker, runs the app rating action, or opens GalleryActivity with the position as its
 * index. addAll replaces the list contents in place and redraws every row.
 */
package com.qualano.alessio.wallooppro;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.qualano.alessio.wallooppro.common.Utils;
import com.qualano.alessio.wallooppro.model.Category;

import java.util.List;

public class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.ViewHolder> {

    private final Context mContext;
    /**
     * Kept by reference, so addAll clears and refills the list object that was passed to the
     * constructor.
     */
    private List<Category> categories;

    public CustomAdapter(Context context, List<Category> categoriesList) {
        mContext = context;
        categories = categoriesList;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(mContext)
                .inflate(R.layout.image_row_item, viewGroup, false);

        return new ViewHolder(itemView, mContext);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        Category category = categories.get(i);

        // A GIF icon is loaded from the full URL given by Utils.getUrlFromId. Any other icon is
        // loaded from its thumbnail URL.
        if (category.getIcon().endsWith(".gif")) {
            viewHolder.setBackground(Utils.getUrlFromId(category.getIcon()));
        } else {
            viewHolder.setBackground(Utils.getThumbUrlFromId(category.getIcon()));
        }

        // Both fields are set on every bind because holders are recycled and the click listener
        // reads them only when a tap happens. Without this, a tap could act on the row that the
        // holder showed earlier.
        viewHolder.setCategoryIndex(i);
        viewHolder.setCategory(category);

    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder  {
        private final AppCompatActivity mContext;
        private final ImageView imageView;
        private int categoryIndex;
        private Category category;

        public ViewHolder(View v, Context context) {
            // this is the view of the whole row
            super(v);
            imageView = (ImageView) v.findViewById(R.id.imageView);
            // The cast needs the context to be an AppCompatActivity, because
            // selectVideoFromGallery calls startActivityForResult on it.
            mContext = (AppCompatActivity) context;
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // When both flags are set, the video picker wins over the rating action.
                    if (category.isVideoFromGallery()) {
                        selectVideoFromGallery();
                    } else if (category.isRateCategory()) {
                        Utils.rateApp(mContext);
                    } else {
                        openGallery();
                    }
                }

                private void openGallery() {
                    Intent intent = new Intent(mContext, GalleryActivity.class);
                    // The row position is sent as the category index, so it only stays meaningful
                    // while the list keeps the same order.
                    intent.putExtra(
                            "com.qualano.alessio.CAT_INDEX",
                            categoryIndex);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            });
        }

        private void selectVideoFromGallery() {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            intent.setType("video/*");
            // The chosen video is returned to the hosting activity's onActivityResult with request
            // code 422.
            mContext.startActivityForResult(Intent.createChooser(intent, "Select Video"), 422);
        }

        public void setBackground(String url) {
            Glide.with(mContext).load(url).into(imageView);
        }

        public void setCategoryIndex(int index) {
            this.categoryIndex = index;
        }

        public void setCategory(Category category) {
            this.category = category;
        }
    }

    public void addAll(List<Category> cats) {
        categories.clear();
        categories.addAll(cats);
        // A full refresh is used because both the row count and every position may change.
        notifyDataSetChanged();
    }

}
