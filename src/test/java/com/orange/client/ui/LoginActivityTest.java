/*
 * Drives the login screen against the tracking server that Host starts. A correct sign-in opens
 * the map, loads the user and the units into the shared Session, and stores the credentials. Wrong
 * credentials, or having no network, show their own error texts. Stored credentials sign in on the
 * next launch without any typing, and the session that was open before is ended on the server.
 */
package com.orange.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.orange.client.Constants;
import com.orange.client.Host;
import com.orange.client.R;
import com.wialon.core.Session;
import com.wialon.item.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void signInSavesTheCredentialsLoadsUnitsAndOpensTheMap() throws Exception {
        Activity login = Host.launch();
        Intent next = Host.signIn(login, "demo", "demo123");
        assertEquals(MapsActivity.class.getName(), next.getComponent().getClassName());
        // A successful sign-in finishes the login screen, as well as starting the map.
        assertTrue(login.isFinishing());
        assertEquals("Demo User", Session.getInstance().getCurrUser().getName());
        // The units are already in the session before the map screen opens.
        assertEquals(3, Session.getInstance().getItems(Item.ItemType.avl_unit).size());
        SharedPreferences preferences = login.getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // The credentials are stored under the keys pu and pp. The third test writes these same
        // keys to change who the next launch signs in as.
        assertEquals("demo", preferences.getString("pu", ""));
        assertEquals("demo123", preferences.getString("pp", ""));
        // The saved password stays out of backups.
        assertEquals(0, login.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
    }

    @Test
    public void signInErrorsShowTheirText() throws Exception {
        Activity login = Host.launch();
        // A null result means the login screen stayed and no other activity started.
        assertNull(Host.signIn(login, "demo", "wrong"));
        assertEquals("Invalid user name or password", error(login));
        // Once the active network is cleared, even correct credentials fail, and the connection
        // text is shown instead of the server's error.
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(Host.signIn(login, "demo", "demo123"));
        assertEquals("Could not connect to the server. Check the network connection.", error(login));
    }

    @Test
    public void savedCredentialsSignInAgainAfterSigningOutTheOpenSession() throws Exception {
        Host.signIn(Host.launch(), "demo", "demo123");
        String openSession = Session.getInstance().getId();
        // The stored credentials are overwritten before the second launch. The assertions that
        // follow show the screen fills its fields from them and signs in as that user.
        RuntimeEnvironment.getApplication().getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString("pu", "driver").putString("pp", "driver1").commit();
        Activity login = Host.launch();
        assertEquals("driver", ((TextView) login.findViewById(R.id.user)).getText().toString());
        // This uses waitForSignIn rather than signIn, because nothing is typed or clicked here and
        // the launch signs in by itself.
        assertEquals(MapsActivity.class.getName(), Host.waitForSignIn(login).getComponent().getClassName());
        assertEquals("Night Driver", Session.getInstance().getCurrUser().getName());
        // A request that carries the first session's id now gets error 1, so signing in again
        // ended that session on the server.
        assertTrue(Host.post("/ajax", "svc", "core/events", "params", "{}", "sid", openSession).contains("\"error\":1"));
    }

    private static String error(Activity login) {
        return ((TextView) login.findViewById(R.id.error)).getText().toString();
    }
}
