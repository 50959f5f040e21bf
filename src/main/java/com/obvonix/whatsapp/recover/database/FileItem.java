package com.obvonix.whatsapp.recover.database;

/**
 * One recovered file: its name, the time it was recorded in milliseconds, and the day label,
 * empty when the row above falls on the same day.
 */
public class FileItem {
    private long id;
    private String fileName;
    private long date;
    private String timestamp;

    public FileItem(long id, String fileName, long date, String timestamp) {
        this.id = id;
        this.fileName = fileName;
        this.date = date;
        this.timestamp = timestamp;
    }

    public long getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public long getDate() {
        return date;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
