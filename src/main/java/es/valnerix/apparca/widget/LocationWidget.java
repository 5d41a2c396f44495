package es.valnerix.apparca.widget;

import com.sylerio.android.dialog.AlertDialogBuilder;

/**
 * Dialogs of the map locator (unable to locate, out of extent).
 */
public class LocationWidget extends AlertDialogBuilder {
}
