// Stand-in for the Google Drive Android API (play-services-drive), which no registry serves. See
// the README: each account's app folder is a folder on this device, and every call answers with a
// real Tasks API task.
package com.google.android.gms.drive.query;

/** A field that must equal a value; the title is the only field searched here. */
public class Filter {

    private final String field;
    private final String value;

    Filter(String field, String value) {
        this.field = field;
        this.value = value;
    }

    boolean matches(String title) {
        return SearchableField.TITLE.equals(field) && value.equals(title);
    }
}
