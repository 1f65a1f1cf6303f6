/*
 * Starts the app through its launcher intent, then prints one line for each server row (name and
 * info) and each network row (name, info and icon resource name). It asserts nothing, so a failure
 * shows up only as an exception, such as a launcher activity that is not OpenVPNClient.
 */
package com.belnono.tunnel.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.belnono.axvippro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The README's start: launches the app as Android's launcher does and prints what the screen shows.
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the package manager's launch intent rather than a fixed name, so
        // whatever the manifest marks as launcher is started.
        Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the activity through create, start and resume, so onCreate has filled both
        // lists.
        OpenVPNClient client = (OpenVPNClient) Robolectric.buildActivity(start, launch).setup().get();

        SpinnerAdapter servers = client.serverList.getAdapter();
        for (int i = 0; i < servers.getCount(); i++) {
            View row = servers.getView(i, null, client.serverList);
            System.out.println("server: " + text(row, R.id.name) + " | " + text(row, R.id.info));
        }
        SpinnerAdapter networks = client.networkList.getAdapter();
        for (int i = 0; i < networks.getCount(); i++) {
            View row = networks.getView(i, null, client.networkList);
            ImageView icon = row.findViewById(R.id.icon);
            // Robolectric's shadow records the resource a drawable was loaded from. Rows with no
            // drawable, or with one not loaded from a resource, print "no icon".
            int iconId = icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
            System.out.println("network: " + text(row, R.id.name) + " | " + text(row, R.id.info) + " | "
                    + (iconId == 0 ? "no icon" : context.getResources().getResourceEntryName(iconId)));
        }
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
