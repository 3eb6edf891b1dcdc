// Stand-in for the Facebook SDK share dialog, which is not served: only the members this app
// calls. Nothing leaves the device: each share is kept, in order, for a run or test to read.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareLinkContent;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog {
    private static final List<ShareLinkContent> sharedContents = new ArrayList<>();

    /**
     * Shares the content as the user would confirm it in Facebook's dialog.
     */
    public static void show(Activity activity, ShareLinkContent content) {
        sharedContents.add(content);
    }

    /**
     * Everything shared so far, oldest first; a run or test may clear it.
     */
    public static List<ShareLinkContent> getSharedContents() {
        return sharedContents;
    }
}
