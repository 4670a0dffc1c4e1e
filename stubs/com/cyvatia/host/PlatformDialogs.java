/*
 * Sends showDialog, dismissDialog and removeDialog of every shadowed Activity straight to the
 * framework's own code through Robolectric's reflector.
 */
package com.cyvatia.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host part (Robolectric): runs the platform's own managed dialogs. Robolectric's replacement calls
 * onPrepareDialog before the dialog has created its views, where the platform creates them first.
 */
@Implements(Activity.class)
public class PlatformDialogs extends ShadowActivity {

    @ForType(Activity.class)
    interface PlatformActivity {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    @Implementation
    @Override
    protected void showDialog(int id) {
        showDialog(id, null);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(PlatformActivity.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(PlatformActivity.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(PlatformActivity.class, realActivity).removeDialog(id);
    }
}
