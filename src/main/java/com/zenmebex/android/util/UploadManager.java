package com.zenmebex.android.util;

import android.content.Context;
import android.content.Intent;

import com.zenmebex.android.services.GatheringSyncService;

/**
 * Sends pending local changes (likes) to the server by starting a gathering sync.
 */
public class UploadManager {

    public static void scheduleUpload(Context context) {
        context.startService(new Intent(context, GatheringSyncService.class));
    }
}
