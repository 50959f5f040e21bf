package com.obvonix.whatsapp.recover.database;

/**
 * One stored message, or one discussion of the list. The time is in milliseconds; the date is the
 * day label, empty when the row above falls on the same day.
 */
public class Discussion {
    private long id;
    private String name;
    private String message;
    private long time;
    private long deleted;
    private String date;
    private String fullName;

    public Discussion(String name, String message, long time, long deleted, String date) {
        this(0, name, message, time, deleted, date, name);
    }

    public Discussion(long id, String name, String message, long time, long deleted, String date, String fullName) {
        this.id = id;
        this.name = name;
        this.message = message;
        this.time = time;
        this.deleted = deleted;
        this.date = date;
        this.fullName = fullName;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public long getTime() {
        return time;
    }

    public long getDeleted() {
        return deleted;
    }

    public String getDate() {
        return date;
    }

    public String getFullName() {
        return fullName;
    }
}
