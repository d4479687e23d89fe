/*
 * Shows the saved favorite wallpapers in a three-column grid that the user can reorder by
 * dragging. From that grid it builds a looping live wallpaper, and it can back the list up to, or
 * restore it from, the app folder of the user's Google Drive. Pressing start hides the grid and
 * asks for a loop interval in a dialog. It then downloads the chosen favorites, saves the interval
 * and opens the system live wallpaper picker for LoopWallpaperService; cancel, an empty selection,
 * a failed download and a finished download each make the grid and start button visible again.
 * Saving to Drive deletes an existing file titled favoritespro before writing a new one, while
 * restoring reads the first match and overwrites the local favorites.
 */
package com.qualano.alessio.wallooppro;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.gif.NavigationDrawerActivity;
import app.gif.WallpaperUtils;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.qualano.alessio.wallooppro.service.LoopWallpaperService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;

/**
 * This activity handles the favorites collection.
 */

public class FavoritesActivity extends NavigationDrawerActivity {

    /**
     * Backs the grid. It is reloaded in onResume and after an import, and it is told of each drag
     * move.
     */
    private FavoritesAdapter favoritesAdapter;
    private GridLayoutManager layoutManager;
    private RecyclerView recyclerView;
    /**
     * The loading screen, the grid and the start button are toggled together: the start button
     * shows the first and hides the other two, and each end of the loop flow reverses that.
     */
    private View loadingScreen;
    private View startButton;
    /**
     * Shows download progress as a count out of the total, starting at 1.
     */
    private TextView loadingText;

    /**
     * Both stay null until onCreateOptionsMenu runs, which is why updateSignInUi checks them
     * before use.
     */
    private MenuItem syncUpItem;
    private MenuItem syncDownItem;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // 38 is the request code openLiveWallpaperPicker uses, so the toast appears only when the
        // user confirms the wallpaper in that picker.
        if (requestCode == 38 && resultCode == RESULT_OK)
            Toast.makeText(getApplicationContext(), getString(R.string.live_wallpaper_has_been_set), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the favorites each time the screen comes back, so changes made while it was in
        // the background show in the grid.
        favoritesAdapter.updateImages();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_favorites);
        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setToolbarTitle(toolbar, getString(R.string.favorites));

        setupDrawer();

        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = new GridLayoutManager(getApplicationContext(), 3);
        recyclerView.setLayoutManager(layoutManager);

        favoritesAdapter = new FavoritesAdapter(this);
        recyclerView.setAdapter(favoritesAdapter);

        loadingScreen = findViewById(R.id.loading_screen);

        // 15 allows dragging in every direction to reorder the favorites; swiping is off.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(15, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                // Adapter positions let the adapter move the item inside its own list; returning
                // true tells ItemTouchHelper the move was applied.
                int fromPosition = from.getAdapterPosition();
                int toPosition = to.getAdapterPosition();
                favoritesAdapter.onItemMove(fromPosition, toPosition);
                return true;
            }
            @Override
        	public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
            }
        });
        itemTouchHelper.attachToRecyclerView(recyclerView);

        startButton = findViewById(R.id.start_walloop);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The grid and button stay hidden until the dialog is canceled, the selection
                // turns out empty, or the download ends.
                loadingScreen.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.INVISIBLE);
                startButton.setVisibility(View.INVISIBLE);
                showLoopDialog();
            }
        });
        loadingText = findViewById(R.id.loading_text);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_favorites, menu);

        syncUpItem = menu.findItem(R.id.action_sync_up);
        syncDownItem = menu.findItem(R.id.action_sync_down);

        // Converts dp to pixels with rounding: at density 2.0, 8 dp gives (int) 16.5 = 16 px of
        // padding and 40 dp gives (int) 80.5 = 80 px square buttons.
        float scale = getResources().getDisplayMetrics().density;
        int paddingHorizontal = (int) (8 * scale + 0.5f);
        int size = (int) (40 * scale + 0.5f);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);

        // Both action views are ImageViews from the menu layout and share the same square layout
        // params; clicks start the Drive save and import flows.
        ImageView uploadButton = (ImageView) syncUpItem.getActionView();
        uploadButton.setLayoutParams(layoutParams);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFavorites();
            }
        });
        uploadButton.setImageResource(R.drawable.save_icon);
        uploadButton.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);

        ImageView importFavoritesButton = (ImageView) syncDownItem.getActionView();
        importFavoritesButton.setLayoutParams(layoutParams);
        importFavoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                importFavorites();
            }
        });
        importFavoritesButton.setImageResource(R.drawable.import_favorites);
        importFavoritesButton.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);

        // The items appear here only if an account is already signed in; later sign-in changes go
        // through updateSignInUi.
        if (isSignedIn()) {
            syncUpItem.setVisible(true);
            syncDownItem.setVisible(true);

            // False only on the first call, so the tutorial runs once while the stored flag lasts.
            boolean isShow = checkAndMarkInfoShown();
            if (!isShow) {
                showTapTargetTutorial();
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /** Returns whether the tutorial was already shown and marks it as shown. */
    private boolean checkAndMarkInfoShown() {
    	boolean isShow = false;
    	final SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
    	// The flag lives in this activity's own preferences, not in the Favorites file, and commit
    	// writes it synchronously, so a call right after this one, for example from
    	// updateSignInUi, already gets true.
    	if (!sharedPreferences.getBoolean("info_showed", false)) {
    		isShow = false;
    		SharedPreferences.Editor editor = sharedPreferences.edit();
    		editor.putBoolean("info_showed", true);
    		editor.commit(); 
    	} else {
    		isShow = true;
    	}
    	return isShow;
    }

    /**
     * Fetching the app folder and creating empty contents run in parallel; whenAll waits for both,
     * so their results can be read inside the continuation.
     */
    private void uploadFavorites() {
        final Task appFolderTask = getDriveService().getAppFolder();
        final Task createContentsTask = getDriveService().createContents();
        Tasks.whenAll(appFolderTask, createContentsTask).continueWithTask(new Continuation() {
            @Override
            public Task then(Task task) throws IOException {
                DriveFolder appFolder = (DriveFolder) appFolderTask.getResult();
                DriveContents contents = (DriveContents) createContentsTask.getResult();

                // The whole favorites list is written as one string in the platform default
                // charset, the same text importFavorites reads back and hands to
                // WallpaperUtils.saveFavorites.
                OutputStream outputStream = contents.getOutputStream();
                outputStream.write(WallpaperUtils.getFavoritesString(getApplicationContext()).getBytes());

                // The title favoritespro is the key that saveFavorites and importFavorites search
                // for.
                MetadataChangeSet metadata = new MetadataChangeSet.Builder()
                        .setTitle("favoritespro")
                        .setMimeType("text/plain")
                        .build();
                // File creation becomes the chain's result, so the success toast fires only once
                // the file exists; a failure in an earlier step makes getResult throw and also
                // reaches the failure listener.
                return getDriveService().createFile(appFolder, metadata, contents);
            }
        }).addOnSuccessListener(FavoritesActivity.this, new OnSuccessListener<DriveFile>() {
            @Override
            public void onSuccess(DriveFile driveFile) {
                Toast.makeText(FavoritesActivity.this, getText(R.string.favorites_saved), Toast.LENGTH_SHORT).show();
            }
        }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Toast.makeText(FavoritesActivity.this, "Error, can't upload your favorites to your Drive account!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Apply the filter to the selected favorites, save the loop time, download them and open the live wallpaper picker. */
    private void applyLoopSettings(final AlertDialog alertDialog, View dialogView, boolean favoritesMixed, View v) {
        // Only the dialog closes here; the loading screen stays up while the download runs.
        alertDialog.dismiss();

        int minutes, hours;

        // An empty or non-numeric field counts as 0.
        try {
            minutes = Integer.parseInt(((EditText) dialogView.findViewById(R.id.minutes)).getText().toString());
        } catch (NumberFormatException e) {
            minutes = 0;
        }
        try {
            hours = Integer.parseInt(((EditText) dialogView.findViewById(R.id.hours)).getText().toString());
        } catch (NumberFormatException e) {
            hours = 0;
        }
        // With both fields at 0 the loop falls back to one hour. For example, 30 minutes and 1
        // hour give 30*60*1000 + 1*3600*1000 = 5,400,000 ms, and two blank fields give 3,600,000
        // ms.
        if(minutes == 0 && hours == 0) hours = 1;
        long loopInterval = minutes * 60 * 1000L + hours * 60 * 60 * 1000L;

        SharedPreferences sharedPreferences = getSharedPreferences("Favorites", MODE_PRIVATE);
        List toDownloadFavorites;

        // Get the list of wallpaper to download based on the wall type selected
        if(favoritesMixed) {
            // The live radio button picks the type that is kept: if it is checked,
            // getFilteredFavorites gets true, otherwise false.
            RadioButton liveRadio = dialogView.findViewById(R.id.radio_live);
            toDownloadFavorites = WallpaperUtils.getFilteredFavorites(sharedPreferences, liveRadio.isChecked());
        } else {
            // When all favorites are of one type, every favorite is used without filtering.
            toDownloadFavorites = WallpaperUtils.getFavorites(sharedPreferences);
        }
        // Download the favorites
        startDownload(loopInterval, toDownloadFavorites);
    }

    /** Hide the loading screen since the user canceled the creation of the loop wallpaper. */
    private void dismissLoopDialog(final AlertDialog alertDialog, View v) {
        // Reverses exactly what the start button hid.
        loadingScreen.setVisibility(View.INVISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.VISIBLE);
        alertDialog.dismiss();
    }

    private void importFavorites() {
        final Task appFolderTask = getDriveService().getAppFolder();
        appFolderTask.addOnSuccessListener(new OnSuccessListener<DriveFolder>() {
            @Override
            public void onSuccess(DriveFolder appFolder) {
                Query query = new Query.Builder()
                        .addFilter(Filters.eq(SearchableField.TITLE, "favoritespro"))
                        .build();
                // The search covers only direct children of the app folder whose title equals
                // favoritespro exactly.
                getDriveService().queryChildren(appFolder, query)
                        .addOnSuccessListener(new OnSuccessListener<MetadataBuffer>() {
                            @Override
                            public void onSuccess(MetadataBuffer buffer) {
                                // With no saved file, a toast is shown and the local favorites
                                // stay unchanged.
                                if(buffer.getCount() == 0) {
                                    Toast.makeText(FavoritesActivity.this, "There are no favorites saved in your Drive account!", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // If several files share the title, only the first match is read.
                                DriveFile driveFile = buffer.get(0).getDriveId().asDriveFile();
                                getDriveService().openFile(driveFile, DriveFile.MODE_READ_ONLY)
                                        .continueWithTask(new Continuation() {
                                            @Override
                                            public Task then(Task task) throws IOException {
                                                DriveContents contents = (DriveContents) task.getResult();
                                                BufferedReader reader = new BufferedReader(new InputStreamReader(contents.getInputStream()));
                                                // Lines are joined with no separator, so line breaks
                                                // in the stored text are dropped before saving.
                                                String line = reader.readLine();
                                                String result = "";
                                                while (line != null) {
                                                    result += line;
                                                    line = reader.readLine();
                                                }
                                                // The local favorites are replaced with the
                                                // downloaded text and the grid reloads; the
                                                // read-only contents are then released with
                                                // discardContents, which is the chain's result.
                                                WallpaperUtils.saveFavorites(getApplicationContext(), result);
                                                favoritesAdapter.updateImages();
                                                Toast.makeText(FavoritesActivity.this, getText(R.string.favorites_imported), Toast.LENGTH_SHORT).show();
                                                return getDriveService().discardContents(contents);
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                    }
                                });
                            }
                        });
            }
        });
    }

    /**
     * Chains the app folder lookup into a title search, then removes the first existing
     * favoritespro file before uploading, so a save replaces the earlier backup instead of adding
     * a second file next to it.
     */
    private void saveFavorites() {
        final Task appFolderTask = getDriveService().getAppFolder();
        appFolderTask.continueWithTask(new Continuation() {
            @Override
            public Task then(Task task) {
                DriveFolder folder = (DriveFolder) appFolderTask.getResult();

                Query query = new Query.Builder()
                        .addFilter(Filters.eq(SearchableField.TITLE, "favoritespro"))
                        .build();
                return getDriveService().queryChildren(folder, query);
            }

        }).continueWithTask(new Continuation() {
            @Override
            public Task then(Task task) {
                MetadataBuffer buffer = (MetadataBuffer) task.getResult();
                // With no earlier backup, the upload starts right away.
                if(buffer.getCount() == 0)
                    uploadFavorites();
                else {
                    DriveFile driveFile = buffer.get(0).getDriveId().asDriveFile();
                    // Delete favorites from the account
                    getDriveService().delete(driveFile).addOnSuccessListener(FavoritesActivity.this, new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void nil) {
                            uploadFavorites();
                        }
                    }).addOnFailureListener(FavoritesActivity.this, new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Toast.makeText(FavoritesActivity.this, "Error, can't upload your favorites to your Drive account!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                // Nothing waits on this chain's result; the listeners above report the outcome.
                return null;
            }
        });
    }

    /** Show a simple dialog just to ask the user for the speed of the animation. */
    private void showLoopDialog() {
        // Not cancelable, so the dialog closes only through its confirm or cancel button, and each
        // of these also settles the loading screen state.
        AlertDialog.Builder builder = new AlertDialog.Builder(FavoritesActivity.this);
        builder.setCancelable(false);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_loop, null);
        builder.setView(dialogView);

        // True when favorites mix wallpaper types. It both reveals
        // the radio group here and switches applyLoopSettings to filtering.
        boolean favoritesMixed = WallpaperUtils.hasMixedFavorites(getSharedPreferences("Favorites", MODE_PRIVATE));
        if(favoritesMixed)
            dialogView.findViewById(R.id.radio_wall_type).setVisibility(View.VISIBLE);

        final AlertDialog alertDialog = builder.create();

        final FavoritesActivity activity = this;
        dialogView.findViewById(R.id.confirm_loop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.applyLoopSettings(alertDialog, dialogView, favoritesMixed, v);
            }
        });
        dialogView.findViewById(R.id.cancel_loop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.dismissLoopDialog(alertDialog, v);
            }
        });

        // A transparent window background lets the dialog layout draw its own shape without the
        // default frame.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.show();
    }

    /** Show a simple dialog with some informations about the error. */
    private void showErrorDialog(int bodyResourceId) {
        // OK restores the grid and start button that were hidden when the loop flow began.
        AlertDialog.Builder builder = new AlertDialog.Builder(FavoritesActivity.this);
        builder.setCancelable(true);
        builder.setTitle(getString(R.string.error_title));
        builder.setIcon(R.drawable.ic_report_problem_black_24dp);
        builder.setMessage(getString(bodyResourceId));
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        loadingScreen.setVisibility(View.INVISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);
                        startButton.setVisibility(View.VISIBLE);
                    }
                });
        builder.create().show();
    }

    /** Start the download of the list of wallpapers passed as parameter and save the loop time. */
    private void startDownload(final long loopInterval, final List toDownloadFavorites) {
        // If the passed list is empty show an error.
        if(toDownloadFavorites.isEmpty()) {
            // The loading screen is still showing at this point; the error dialog's OK button
            // takes it down.
            showErrorDialog(R.string.alert_error_no_walls_selected_body);
            return;
        }
        // Initialize the progress text.
        loadingText.setText(getString(R.string.downloading) + " " + 1 + " / " + toDownloadFavorites.size());

        // The interval is stored before any download starts, so it is kept even if the download
        // then fails.
        SharedPreferences sharedPreferences = getSharedPreferences("Favorites", MODE_PRIVATE);
        WallpaperUtils.saveLoopInterval(sharedPreferences, loopInterval);

        MyDownloadManager.downloadWalls(getApplicationContext(), toDownloadFavorites, new MyDownloadManager.DownloadListener() {
            @Override
            public void onProgressUpdate(int progress) {
                // For example, with 5 favorites a progress value of 2 shows 3 / 5 after the
                // downloading text.
                loadingText.setText(getString(R.string.downloading) + " " + (progress + 1) + " / " + toDownloadFavorites.size());
            }

            @Override
            public void onDownloadFinished(boolean success) {
                // The grid comes back in either outcome; only success moves on to the picker.
                loadingScreen.setVisibility(View.INVISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.VISIBLE);
                if(success) {
                    openLiveWallpaperPicker();
                }
                else {
                    showErrorDialog(R.string.alert_error_download_body);
                }
            }
        });
    }

    /** Open the picker for the animated wallpapers. */
    private void openLiveWallpaperPicker() {
        // The extra preselects LoopWallpaperService in the system picker, and request code 38 lets
        // onActivityResult confirm the result.
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
        		new ComponentName(getApplicationContext(), LoopWallpaperService.class));
        startActivityForResult(intent, 38);
    }

    /** Show the sync up and sync down menu items only while a Google account is signed in. */
    @Override
    protected void updateSignInUi(GoogleSignInAccount account) {
    	super.updateSignInUi(account);
    	
    	// A sign-in change before the menu exists updates only the base class.
    	if (syncUpItem != null && syncDownItem != null) {
	        if (account != null) {
	            syncUpItem.setVisible(true);
	            syncDownItem.setVisible(true);
	            
	            // This is the same one-time check as in onCreateOptionsMenu; the shared flag keeps
	            // the tutorial from showing twice.
	            boolean isTapTargetShown = checkAndMarkInfoShown();
	            
		        if (!isTapTargetShown) {
		        	showTapTargetTutorial();
		        }	            
	        } else {
	            syncUpItem.setVisible(false);
	            syncDownItem.setVisible(false);
	        }
    	}
    }

    /** Introduce the save and restore buttons to the user. */
    private void showTapTargetTutorial() {
    	// Shows two targets in order on the action views, save first and then restore; because
    	// they are not cancelable, each must be tapped to move on, and the listener takes no
    	// action at any step.
    	new TapTargetSequence(this)
    	.targets(
    			TapTarget.forView(syncUpItem.getActionView(), "Save your favorites!", 
    					"Save your favorites in your Google account.")
    				.outerCircleColor(R.color.circle_color)
    				.outerCircleAlpha(0.96f)
    				.targetCircleColor(android.R.color.white)
    				.titleTextSize(20)
    				.titleTextColor(android.R.color.white)
    				.descriptionTextSize(10)
    				.descriptionTextColor(android.R.color.holo_red_light)
    				.textColor(android.R.color.holo_blue_bright)
    				.textTypeface(Typeface.SANS_SERIF)
    				.dimColor(android.R.color.black)
    				.drawShadow(true)
    				.cancelable(false)
    				.tintTarget(true)
    				.transparentTarget(false)
    				.targetRadius(60),
    				TapTarget.forView(syncDownItem.getActionView(), "Restore your favorites!", 
        					"Restore your favorites from your Google account.")
    				.outerCircleColor(R.color.circle_color)
    				.outerCircleAlpha(0.96f)
    				.targetCircleColor(android.R.color.white)
    				.titleTextSize(20)
    				.titleTextColor(android.R.color.white)
    				.descriptionTextSize(10)
    				.descriptionTextColor(android.R.color.holo_red_light)
    				.textColor(android.R.color.holo_blue_bright)
    				.textTypeface(Typeface.SANS_SERIF)
    				.dimColor(android.R.color.black)
    				.drawShadow(true)
    				.cancelable(false)
    				.tintTarget(true)
    				.transparentTarget(false)
    				.targetRadius(60)

    	)
    	.listener(new TapTargetSequence.Listener() {
    		@Override
    		public void onSequenceFinish() {
    		}

    		@Override
    		public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {

    		}

    		@Override
    		public void onSequenceCanceled(TapTarget lastTarget) {
    		}
    	})
    	.start();
    }

}
