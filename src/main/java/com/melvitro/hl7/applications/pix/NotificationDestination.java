package com.melvitro.hl7.applications.pix;

/**
 * A destination of update notifications that the NotificationManager keeps.
 */
public class NotificationDestination {
}
