/*
 * Opens a shared stapp in fullscreen, identified by the link's document id plus an optional
 * fragment.
 */
package com.zalnero.android.deeplinks;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.serverapi.api.client.AuthorisationTypes;
import com.zalnero.android.views.fullscreenworldannotation.FullscreenWorldannotationWrapper;

public class StappShareProcessor {

    static final Handler mHandler = new Handler(Looper.getMainLooper());

    public static void processShareReceipt(Uri data){

        Log.v("ZalneroDeepLinker", "Stapp share link is formed correct: " + data.toString());

        // Index 1 exists because receive only routes links with exactly two segments here.
        String documentGuid = data.getPathSegments().get(1);
        // Unlike the invite path, exceptions from this check are not caught, so they propagate to
        // receive.
        AndroidZalneroAPIHelper.getAuthorisationChecker().hasRole(AuthorisationTypes.AUTHENTICATED_USER);

        String identifier = null;
        // The fragment stays percent-encoded. For example, "/stapp/abc#p1/" gives "p1/", stripped
        // to "p1", so the identifier is "abc#p1".
        String fragment = data.getEncodedFragment();
        if (fragment != null && fragment.equals("") == false) {
            // Fragments seem to end with a trailing '/' that we have to strip first
            if (fragment.endsWith("/"))
                fragment = fragment.substring(0, fragment.length() - 1);
            identifier = documentGuid + "#" + fragment;
        } else {
            identifier = documentGuid;
        }


        FullscreenWorldannotationWrapper.loadWorldAnnotation(identifier);

    }
	
}
