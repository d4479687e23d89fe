package com.qualano.alessio.wallooppro;

import com.qualano.alessio.wallooppro.model.Category;

/**
 * Swipeable still images of one Category, opened at the section and position extras that
 * GalleryAdapter writes.
 */
public class DisplayImagePagerActivity extends DisplayImageActivity {

    @Override
    protected String[] loadImageIds() {
        Category collection = Category.getCategory(getIntent().getIntExtra("com.qualano.alessio.blackwalls.SECTION", 0));
        String[] imageIds = new String[collection.getGallerySize()];
        for (int i = 0; i < imageIds.length; i++) {
            imageIds[i] = collection.getImageId(i);
        }
        return imageIds;
    }

    @Override
    protected int getStartPosition() {
        return getIntent().getIntExtra("com.qualano.alessio.blackwalls.POSITION", 0);
    }
}
