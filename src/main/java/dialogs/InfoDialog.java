/*
 * Builds a three-button AlertDialog: positive calls onSetHomeScreen, neutral calls onSetLockScreen
 * and negative calls onSetLiveWallpaper. The listener is looked up from the host activity each
 * time the dialog is created. The page is held only in a field that setGif fills, and it must be
 * set before the dialog is shown.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.qualano.alessio.wallooppro.DisplayGifPagerActivity.GifFragment;
import com.qualano.alessio.wallooppro.R;

/**
 * Asks where the shown animated wallpaper goes: one button for each Listener method. The host
 * activity is the listener, and each call gets the page given to setGif.
 */
public class InfoDialog extends DialogFragment {

    /**
     * A plain field, not a fragment argument, so it is not saved. After the dialog is recreated it
     * stays null until setGif is called again.
     */
    private GifFragment gif;

    public void setGif(GifFragment gif) {
        this.gif = gif;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast throws ClassCastException if the host activity does not implement Listener.
        final Listener listener = (Listener) requireActivity();
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.set_as)
                .setPositiveButton(R.string.set_home_screen, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onSetHomeScreen(gif);
                    }
                })
                .setNeutralButton(R.string.set_home_lock_off, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onSetLockScreen(gif);
                    }
                })
                .setNegativeButton(R.string.set_live_lockscreen, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onSetLiveWallpaper(gif);
                    }
                })
                .create();
    }

    /**
     * Each method receives the GifFragment given to setGif, or null if setGif was never called.
     */
    public interface Listener {
        void onSetHomeScreen(GifFragment fragment);
        void onSetLockScreen(GifFragment fragment);
        void onSetLiveWallpaper(GifFragment fragment);
    }
}
