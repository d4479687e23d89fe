/*
 * Holds one wallpaper id, an optional owning Category, and whether it joins the cycle. The gif
 * check asks the category when one is set, otherwise it looks at how the id ends.
 */
package com.qualano.alessio.wallooppro.model;

public class Wall {

    private String imageId;

    public void setCategory(Category category) {
        this.category = category;
    }

    private Category category;

    private boolean cycleEnabled;

    public Wall(String imageId, boolean cycleEnabled){
        this.imageId = imageId;
        this.cycleEnabled = cycleEnabled;
    }

    /**
     * Cycling defaults to on. Favorites saved with no suffix or with "|t" therefore stay enabled.
     */
    public Wall(String imageId){
        this(imageId, true);
    }

    public String getImageId() {
        return imageId;
    }

    public boolean isGifImage(){
        if(category == null){
            // Without a category, guess from the file extension
            return getImageId().endsWith("gif") || getImageId().endsWith("mp4");
        }
        else{
            return category.isGifCategory();
        }
    }

    public void setCycleEnabled(boolean cycleEnabled) {
        this.cycleEnabled = cycleEnabled;
    }

    public boolean isCycleEnabled() {
        return cycleEnabled;
    }
}
