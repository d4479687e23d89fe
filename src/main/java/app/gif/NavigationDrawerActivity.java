/*
 * Base activity that gives subclasses a category drawer, Google Sign-In state and a
 * video-to-wallpaper flow. onCreate finds the drawer and sign-in views and starts a silent
 * sign-in, repeated on each resume. Its outcome passes through handleSignInResult into
 * updateSignInUi, which sets the signedIn flag, the Drive client and which footer button shows.
 * The drawer works only once setupDrawer has run, since it builds the adapter, listeners and
 * toggle that refreshCategories, checkChildItem and the lifecycle hooks rely on. Picked videos
 * return through onActivityResult, are copied to the cache and handed to the wallpaper task, and a
 * later OK result under request code 553 copies the temporary wallpaper file over the current one.
 */
package app.gif;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.qualano.alessio.wallooppro.InfoActivity;
import com.qualano.alessio.wallooppro.R;
import com.qualano.alessio.wallooppro.lockscreen.LockscreenSettingsActivity;
import com.qualano.alessio.wallooppro.model.Category;

import app.wallpaper.GifWallpaperTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class NavigationDrawerActivity extends AppCompatActivity {

	/**
	 * Created only in setupDrawer, so onConfigurationChanged, onPostCreate and
	 * onOptionsItemSelected check it for null because they can run before that call.
	 */
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * Set only by updateSignInUi, so it always matches which of the two footer buttons is visible.
	 */
	private boolean signedIn = false;
	private DrawerAdapter adapter;
	private View signInButton;
	private View signOutButton;
	private GoogleSignInClient signInClient;
	/**
	 * Assigned only when handleSignInResult succeeds; updateSignInUi(null) leaves it as it was,
	 * and it stays null until a first successful sign-in.
	 */
	private DriveResourceClient driveService;
	private DrawerLayout drawerLayout;
	private ExpandableListView drawerList;
	/**
	 * Request codes let onActivityResult tell the sign-in result apart from the video pick; code
	 * 553 is matched there as a literal.
	 */
	private static final int RC_SIGN_IN = 355;
	private static final String TAG = "NavigationDrawer";
	private static final int PICK_VIDEO_REQUEST = 422;
	/**
	 * Group list handed to the adapter; setupDrawer adds exactly one header string, so the drawer
	 * has a single group.
	 */
	ArrayList categories = new ArrayList();
	ArrayList favoriteItems = new ArrayList();

	/**
	 * Adapter for one group whose children are Category objects; every group reports the same
	 * child list, and ids are all zero.
	 */
	public class DrawerAdapter extends BaseExpandableListAdapter {

		public List items;
		public ArrayList groups;

		public DrawerAdapter(ArrayList groups, List items) {
			this.groups = groups;
			// Copied so clearItems and addItems never modify the caller's list, such as the one
			// from Category.getCategories().
			this.items = new ArrayList(items);
		}

		public void addItems(List items) {
			this.items.addAll(items);
		}

		public void clearItems() {
			this.items.clear();
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
								 ViewGroup parent) {
			// The group position is ignored and the child index maps straight into items, which
			// fits the single group that setupDrawer creates.
			Category category = (Category) items.get(childPosition);
			View listRow = convertView;
			// A recycled row is reused as is, and a new one is inflated only when convertView is
			// null; both paths then rebind the name and size.
			if (listRow == null) {
				LayoutInflater vi = LayoutInflater.from(getBaseContext());
				listRow = vi.inflate(R.layout.drawer_list_item, parent, false);
			}

			TextView textViewName = (TextView) listRow.findViewById(R.id.textName);
			TextView textViewSize = (TextView) listRow.findViewById(R.id.textSize);

			textViewName.setText(category.getName());

			// A size of zero or less shows an empty count instead of "0"; for example, 12 shows
			// "12" and 0 shows nothing.
			if (category.getGallerySize() > 0) {
				textViewSize.setText(category.getGallerySize() + "");
			} else {
				textViewSize.setText("");
			}

			return listRow;
		}

		@Override
		public int getChildrenCount(int groupPosition) {

			return items.size();
		}

		@Override
		public Object getGroup(int groupPosition) {

			return null;
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public void onGroupCollapsed(int groupPosition) {
			super.onGroupCollapsed(groupPosition);
		}

		@Override
		public void onGroupExpanded(int groupPosition) {
			super.onGroupExpanded(groupPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		/**
		 * The header row binds no data, so the string stored in groups affects only the group
		 * count, not what is shown.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View groupRow = convertView;
			if (groupRow == null) {
				LayoutInflater vi = LayoutInflater.from(getApplicationContext());
				groupRow = vi.inflate(R.layout.grouprow, null);
			}

			return groupRow;
		}

		@Override
		public boolean hasStableIds() {
			// All ids are zero, so they cannot be stable.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children must be selectable for checkChildItem's setItemChecked to highlight a
			// category row.
			return true;
		}
	}

	/**
	 * Replaces the adapter's own copy of the child list and redraws; adapter is created in
	 * setupDrawer, so this must run after it.
	 */
	protected void refreshCategories(List categories) {
		adapter.clearItems();
		adapter.addItems(categories);
		adapter.notifyDataSetChanged();
	}

	protected void closeDrawer() {
		drawerLayout.closeDrawer(Gravity.START);
	}

	protected DriveResourceClient getDriveService() {
		return driveService;
	}

	/**
	 * Needs the views found in onCreate and a support action bar, because getSupportActionBar() is
	 * dereferenced below. Each call adds another footer and another group header, so it is meant
	 * to run once.
	 */
	protected void setupDrawer() {

		final Activity activity = this;
		View footerView = getLayoutInflater().inflate(R.layout.footer, null, true);
		// Added before setAdapter, since older ListView versions accept footers only before an
		// adapter is set.
		drawerList.addFooterView(footerView);

		categories.add(getString(R.string.categories));
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		adapter = new DrawerAdapter(categories, Category.getCategories());
		drawerList.setDividerHeight(0);
		drawerList.setGroupIndicator(null);
		drawerList.setAdapter(adapter);
		drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {

				// The click looks up Category by its child index rather than reading the adapter's
				// items, so both must keep the same order; a null category consumes the click and
				// does nothing.
				Category category = Category.getCategory(childPosition);

				if (category == null) {
					return true;
				}

				if (category.isVideoFromGallery()) {
					launchVideoPicker();
				} else if (category.isRateCategory()) {
					// The rate row only opens the store listing, so its checked state is cleared
					// rather than left highlighted like a chosen category.
					drawerList.setItemChecked(drawerList.getFlatListPosition(
							ExpandableListView.getPackedPositionForChild(groupPosition, childPosition)), false);
					WallpaperUtils.openPlayStoreListing(getApplicationContext());
				} else {
					// selectCategory checks the row, closes the drawer and opens the gallery for
					// that index.
					selectCategory(childPosition);
				}

				return true;
			}
		});

		// Invalidating the menu on each open and close makes the activity rebuild its options menu
		// for the new drawer state.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {

			public void onDrawerClosed(View view) {
				invalidateOptionsMenu(); // creates call to
											// onPrepareOptionsMenu()
			}

			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu(); // creates call to
											// onPrepareOptionsMenu()
			}
		};
		drawerLayout.addDrawerListener(drawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSignIn();
			}
		});

		signOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is bound to the activity, so it is dropped once the activity stops;
				// on completion, whether or not the sign-out succeeded, the UI switches to signed
				// out.
				signInClient.signOut().addOnCompleteListener(activity, new OnCompleteListener() {
					@Override
					public void onComplete(Task task) {
						updateSignInUi(null);

					}
				});
			}
		});

		findViewById(R.id.information_row).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent infoIntent = new Intent(getApplicationContext(), InfoActivity.class);

				startActivity(infoIntent);
			}
		});

		findViewById(R.id.live_lockscreen_row).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent infoIntent = new Intent(getApplicationContext(), LockscreenSettingsActivity.class);
				startActivity(infoIntent);
			}
		});

		findViewById(R.id.your_video_row).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same picker as the category row flagged isVideoFromGallery.
				launchVideoPicker();
			}
		});
	}

	/**
	 * The result comes back under PICK_VIDEO_REQUEST, which onActivityResult sets as the live
	 * wallpaper.
	 */
	private void launchVideoPicker() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		// Set the data and type. Get all video types.
		intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");

		// Launching the Intent
		startActivityForResult(Intent.createChooser(intent, "Select Video"), PICK_VIDEO_REQUEST);
	}

	protected boolean isSignedIn() {
		return signedIn;
	}

	protected void selectCategory(int position) {
		checkChildItem(position);
		WallpaperUtils.openGallery(this, position);
	}

	/**
	 * Group 0 is expanded first because flat positions exist only for visible children. For
	 * example, child 2 packs to (0, 2) and becomes flat index 3 once the header row at index 0 is
	 * counted.
	 */
	protected void checkChildItem(int position) {
		drawerList.expandGroup(0);
		int flatPos = drawerList.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, position));
		drawerList.setItemChecked(flatPos, true);
		closeDrawer();
	}

	/**
	 * Hides the action bar's built-in title and writes into the toolbar's own title view; a
	 * 16-character title drops to 15sp, while titles of 15 characters or fewer keep the layout's
	 * size.
	 */
	protected void setToolbarTitle(Toolbar toolbar, String string) {
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		TextView textName = (TextView) toolbar.findViewById(R.id.toolbar_title);
		textName.setText(string);
		if (string.length() > 15) {
			textName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		}

		
	}

	protected void startSignIn() {
		Intent signInIntent = signInClient.getSignInIntent();
		// The result returns to onActivityResult under RC_SIGN_IN.
		startActivityForResult(signInIntent, RC_SIGN_IN);
	}

	/**
	 * Handles sign-in results, a video picked here or by a category row, and the live wallpaper
	 * picker that follows it; other request codes are left to the super call and to overrides.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RC_SIGN_IN) {
			// The Task returned from this call is always completed, no need to
			// attach
			// a listener.
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			// Unlike the silent path, this hands failed tasks to handleSignInResult as well, which
			// logs them and leaves the buttons unchanged.
			handleSignInResult(task);
		} else if (requestCode == PICK_VIDEO_REQUEST && resultCode == RESULT_OK) {
			// Copied first, since the wallpaper task copies its file over the temp wallpaper.
			File video = new File(getCacheDir(), "picked_video.mp4");
			try {
				// data is read only after RESULT_OK; if the copy throws, the error is logged and
				// no wallpaper task starts.
				WallpaperUtils.copyUriToFile(data.getData(), video, this);
				// The task receives the cached copy, not the picker's URI.
				new GifWallpaperTask(this, 1, null).applyLiveWallpaper(video);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (requestCode == 553 && resultCode == RESULT_OK) {
			try {
				// Copying makes the temp video the current one, so getCurrentWallpaperFile(this,
				// false) points at the new wallpaper afterwards.
				WallpaperUtils.copyFile(LiveWallpaperFiles.getTempWallpaperFile(this),
						LiveWallpaperFiles.getCurrentWallpaperFile(this, false));
				// The toast shows only when the copy did not throw.
				Toast.makeText(this, getString(R.string.live_wallpaper_has_been_set), Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		if (drawerToggle != null) {
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// These lookups need the layout to be set before this onCreate runs; otherwise the fields
		// are null and the later updateSignInUi call fails.
		signInButton = findViewById(R.id.sign_in_button);
		signOutButton = findViewById(R.id.sign_out_button);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ExpandableListView) findViewById(R.id.left_drawer);

		// The result arrives asynchronously and updates the footer buttons when it completes.
		checkSignIn();
	}

	/**
	 * Builds a new client on each call and requests the Drive app-folder scope along with the
	 * default sign-in. It runs from both onCreate and onResume, so a first launch performs two
	 * silent sign-ins.
	 */
	private void checkSignIn() {
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestScopes(Drive.SCOPE_APPFOLDER).build();

		signInClient = GoogleSignIn.getClient(this, gso);

		Task<GoogleSignInAccount> task = signInClient.silentSignIn();
		task.addOnCompleteListener(this, new OnCompleteListener<GoogleSignInAccount>() {
			@Override
			public void onComplete(Task<GoogleSignInAccount> task) {
				// Only successful tasks go to handleSignInResult; a failure just shows the
				// signed-out buttons and leaves driveService untouched.
				if (task.isSuccessful()) {
					handleSignInResult(task);
				} else {
					updateSignInUi(null);
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		// Handle your other action bar items...
		switch (item.getItemId()) {

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (drawerToggle != null) {
			drawerToggle.syncState();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkSignIn();
	}

	protected void updateSignInUi(GoogleSignInAccount account) {
		// Null means signed out; either way exactly one of the two buttons ends up visible.
		if (account == null) {
			signedIn = false;
			signInButton.setVisibility(View.VISIBLE);
			signOutButton.setVisibility(View.GONE);
		} else {
			signedIn = true;
			signInButton.setVisibility(View.GONE);
			signOutButton.setVisibility(View.VISIBLE);
		}
	}

	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			// getResult rethrows the task's ApiException; on failure, signedIn and the buttons
			// stay as they were.
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);

			// Assigned before updateSignInUi marks the user signed in, so by the time isSignedIn
			// returns true, getDriveService has been set.
			driveService = Drive.getDriveResourceClient(this.getApplicationContext(), account);
			updateSignInUi(account);
		} catch (ApiException e) {
			// The ApiException status code indicates the detailed failure
			// reason.
			Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
		}
	}

}
