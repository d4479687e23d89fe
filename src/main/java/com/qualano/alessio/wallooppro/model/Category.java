/*
 * Holds one category of wallpapers, plus a shared static list that loadCategories fills from a
 * downloaded JSON file. loadCategories clears the list, runs CacheDownloader, and on result parses
 * the cached file into Category and Wall objects before notifying the listener, or shows the error
 * dialog. Each category reads its walls through a position map, which shuffleImages can reorder.
 */
package com.qualano.alessio.wallooppro.model;

import android.app.AlertDialog;
import android.content.Context;

import com.qualano.alessio.wallooppro.R;
import com.qualano.alessio.wallooppro.common.Utils;

import app.wallpaper.CacheDownloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category {

    /**
     * The loader sets this to the category's index in the JSON array.
     */
    private int section = 0;
    private final String name;
    private final Wall[] walls;
    private final String icon;
    private CategoryType type;
    /**
     * Maps a display position to an index into walls. It starts as 0..n-1, so getWall(i) is
     * walls[i] until shuffleImages runs.
     */
    private final List<Integer> mShuffledIds;
    /**
     * loadCategories replaces this with a new list, so a reference taken earlier from
     * getCategories keeps the old contents.
     */
    private static List<Category> categories = new ArrayList<>();

    public Category(String name, Wall[] walls, String icon, CategoryType type){
        this.name = name;
        this.walls = walls;
        this.icon = icon;
        this.type = type;
        this.mShuffledIds = Utils.getListNIntegers(walls.length);
    }

    /**
     * The check uses the display name, not the VIDEO_FROM_GALLERY type.
     */
    public boolean isVideoFromGallery(){
        return name.equals("YOUR VIDEOS");
    }

    /**
     * Shuffles the order of images in this category
     */
    public void shuffleImages(){
        Collections.shuffle(mShuffledIds);
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }

    /**
     * Throws IndexOutOfBoundsException when the index is past the loaded categories, for example
     * before loading finishes.
     */
    public static Category getCategory(int catIndex) {
        return categories.get(catIndex);
    }

    public static List<Category> getCategories() {
        return categories;
    }

    public boolean isGifCategory() {
        return type == Category.CategoryType.GIF;
    }

    public int getGallerySize() {
        return walls.length;
    }

    public String getName() {
        return name;
    }

    public int getSpanCount() {
        return 3;
    }

    public String getIcon() {
        return icon;
    }

    public String getImageId(Integer position) {
        return getWall(position).getImageId();
    }

    public boolean isRateCategory(){
        return this.type == CategoryType.RATE;
    }

    /**
     * Example: after a shuffle to [2,0,1], getWall(0) returns walls[2].
     */
    public Wall getWall(Integer position) {
        return walls[mShuffledIds.get(position)];
    }

    public static void loadCategories(final Context context, final AlertDialog.Builder errorDialog, final CategoryListener categoryListener){
        String categoryUrl = context.getString(R.string.categories_url);
        categories = new ArrayList<Category>();
        new CacheDownloader(context, new CacheDownloader.DownloadListener(){

            @Override
            public void onResult(boolean success) {

                // The outcome depends on whether the output file exists, not on success.
                if(CacheDownloader.cacheFile(context).exists()){
                    Category.loadCategoriesFromFile(context);
                    categoryListener.onCategoriesReady();
                }
                else{
                    errorDialog.show();
                }
            }

            @Override
            public void onProgress(Integer progress) {
                categoryListener.onProgressUpdate(progress);
            }

        }
        ).execute(categoryUrl);
    }

    /**
     * A JSONException ends the loop, and the categories already added stay in the list.
     */
    private static void loadCategoriesFromFile(Context context){
        String jsonCategories = Utils.loadJSONFromFile(CacheDownloader.cacheFile(context));
        try {
            JSONArray jsonArray = new JSONArray(jsonCategories);
            for (int i = 0; i < jsonArray.length(); i++){
                JSONObject category = jsonArray.getJSONObject(i);
                String catName = category.getString("title");
                String catIcon = category.getString("icon");
                String type = category.getString("type");

                // Any unrecognised type string becomes UNKNOWN. FAVORITES is never assigned here.
                CategoryType catType = CategoryType.STD;
                if (type.equals("rate")) {
                    catType = CategoryType.RATE;
                } else if (type.equals("live")) {
                    catType = CategoryType.GIF;
                } else if (type.equals("static")) {
                    catType = CategoryType.STD;
                } else if (type.equals("video_from_gallery")) {
                    catType = CategoryType.VIDEO_FROM_GALLERY;
                } else catType = CategoryType.UNKNOWN;

                JSONArray images = category.getJSONArray("items");
                Wall[] walls = new Wall[images.length()];

                // walls is filled after construction. This works because the Category keeps this
                // same array, whose length already fixed the size of mShuffledIds.
                Category cat = new Category(catName, walls, catIcon, catType);
                cat.setSection(i);
                categories.add(cat);
                for (int j = 0; j < images.length(); j++) {
                    String imageId = images.getString(j);
                    Wall wall = new Wall(imageId);
                    wall.setCategory(cat);
                    walls[j] = wall;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public enum CategoryType {
        STD, RATE, GIF, UNKNOWN, VIDEO_FROM_GALLERY, FAVORITES;
    }

    public interface CategoryListener{
        public void onCategoriesReady();
        public void onProgressUpdate(Integer progress);
    }
}
