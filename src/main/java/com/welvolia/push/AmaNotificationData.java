package com.welvolia.push;

/**
 * A Welvolia push as Gson reads it from a message's "json_data" and writes it for the
 * notification's "data" extra, field by field.
 */
public class AmaNotificationData {
    public int type;
    public int notification_id;
    public String title;
    public String body;
}
