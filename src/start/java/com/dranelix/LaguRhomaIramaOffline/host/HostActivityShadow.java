package com.dranelix.LaguRhomaIramaOffline.host;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Map;

/**
 * Android calls onPrepareDialog each time a managed dialog is shown; Robolectric only when it
 * creates the dialog. This shadow prepares a dialog that is shown again, as Android does. Android
 * also keeps the managed dialogs that are showing in the saved state, and a new instance that
 * restores it (after a rotation, say) creates, prepares and shows them again; so does this shadow.
 */
@Implements(Activity.class)
public class HostActivityShadow extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
        Dialog dialog = dialogs.get(id);
        if (dialog != null) {
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
        }
        return super.showDialog(id, args);
    }

    @Implementation
    protected void onSaveInstanceState(Bundle outState) {
        Shadow.directlyOn(activity, Activity.class, "onSaveInstanceState", ClassParameter.from(Bundle.class, outState));
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
        ArrayList<Integer> showing = new ArrayList<>();
        for (Map.Entry<Integer, Dialog> entry : dialogs.entrySet()) {
            if (entry.getValue().isShowing()) {
                showing.add(entry.getKey());
            }
        }
        outState.putIntegerArrayList("host:showingDialogs", showing);
    }

    @Implementation
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Shadow.directlyOn(activity, Activity.class, "onRestoreInstanceState", ClassParameter.from(Bundle.class, savedInstanceState));
        ArrayList<Integer> showing = savedInstanceState.getIntegerArrayList("host:showingDialogs");
        if (showing != null) {
            for (int id : showing) {
                activity.showDialog(id);
            }
        }
    }
}
