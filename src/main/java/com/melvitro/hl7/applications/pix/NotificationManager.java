/*
 * Holds one lazily created shared instance that owns a list of notification destinations;
 * getInstance builds it on the first call and returns that same object on every later call.
 */
package com.melvitro.hl7.applications.pix;

import java.io.File;
import java.util.ArrayList;

/**
 * @todo: make thread safe
 */
public class NotificationManager {
    private static NotificationManager single = null;
    private ArrayList<NotificationDestination> dests = new ArrayList<NotificationDestination>();

    public static NotificationManager getInstance() {
        if (single == null) {
            single = new NotificationManager();
        }
        return single;
    }

    private NotificationManager() {
    }

    private void load() {
        File dir = new File("notification");
        String[] files = dir.list();

    }

}
