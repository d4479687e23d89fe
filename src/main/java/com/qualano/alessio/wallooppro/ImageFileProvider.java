package com.qualano.alessio.wallooppro;

import android.net.Uri;

import androidx.core.content.FileProvider;

public class ImageFileProvider extends FileProvider {

    /**
     * Report every shared file as an image.
     */
    @Override
    public String getType(Uri uri) {
        // The URI is ignored, so every path gets this same wildcard type, whatever its extension.
        return "image/*";
    }

}
