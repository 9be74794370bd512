/*
 * Parses the comma-separated line of a SHOUTcast status page into public counters and a song
 * title. parse returns null for anything else. empty() hands out one shared instance with zero
 * counters and an empty title.
 */
package com.ixlerel.dev14664.app721056;

/**
 * A SHOUTcast stream's status, as its status page 7.html gives it:
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    /** Non-zero when the stream is on the air. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    /** The most listeners the stream takes: the max listeners field. */
    public int listenerLimit;
    public int bitrate;
    private String songTitle = "";

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the body of a 7.html page; null when it is not one.
     */
    static ShoutcastInfo parse(String page) {
        // Tags are stripped first, so <body>12,1,40,100,30,128,Artist - Song</body> becomes
        // 12,1,40,100,30,128,Artist - Song.
        String text = page.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps the title's commas inside the last value, so Song, Live stays
        // whole.
        String[] values = text.split(",", 7);
        if (values.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            // listenerLimit takes field 3 as well, and field 4 is not read.
            info.listenerLimit = Integer.parseInt(values[3].trim());
            // A single non-numeric count rejects the whole page.
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = values[6].trim();
        return info;
    }
}
