/*
 * Holds the figures a stream server's status line gives. parse strips any tags, splits the line
 * into seven comma-separated fields and fills a new instance, or returns null when the text is not
 * such a line. empty() always hands out one shared instance whose figures are zero and whose title
 * is empty; callers use it when the page could not be fetched.
 */
package com.ValraDex.SurahAlKahf;

/**
 * The figures a stream server's /7.html page gives: "current,status,peak,max,unique,bitrate,song".
 */
public class ShoutcastMetadata {
    /**
     * One instance for every call to empty(), left with the default zero figures and the empty
     * title.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    public int currentListeners;
    /** 1 while the stream is on the air, 0 when it is not. */
    public int serverStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the page's line, with or without its HTML tags; null when it is not such a line.
     */
    static ShoutcastMetadata parse(String page) {
        // The split limit of 7 keeps commas in the song title within the last field:
        // "12,1,40,100,9,128,Surah, part 2" gives seven fields, and the title is "Surah, part 2".
        // Text with fewer than six commas gives fewer fields, so it is rejected.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        // One non-numeric figure rejects the whole line, so a caller never gets a partly filled
        // instance.
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.serverStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is taken as it is, trimmed only, and may itself be empty.
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
