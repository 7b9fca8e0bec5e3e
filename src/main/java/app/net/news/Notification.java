package app.net.news;

/**
 * One entry of the news feed (notifications.js), read by Gson from a JSON object such as
 * {"timestamp": 1700000000, "title": "...", "detail": "...", "message": "https://..."}.
 */
public final class Notification {

    // When the entry was posted, in seconds since the epoch.
    private long timestamp;
    /**
     * Gson leaves title and detail null when the JSON lacks them.
     */
    private String title;
    private String detail;
    // The web page the entry links to; it is opened when the entry is clicked.
    private String message;

    public long getTimestamp() {
        // In seconds; multiply by 1000 for a millisecond time.
        return timestamp;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public String getMessage() {
        return message;
    }
}
