/*
 * Service whose onBind returns null, so clients cannot bind to it.
 */
package com.ralvalix.apps.messageclient.postman;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HeadlessSmsSendService extends Service{
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
