/*
 * Holds the seven values of a Shoutcast v1 status page as immutable fields; parse builds one from
 * the page text, and empty() gives a shared all-zero instance that callers use to mean no data.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Statistics of a Shoutcast v1 server, as shown by its /7.html status page.
 */
public class ShoutcastInfo {

    /**
     * A single shared instance with zero counts and an empty title, so an identity check against
     * empty() tells it apart from a parsed result.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /**
     * Lazy match of the content between the body tags; DOTALL lets it span line breaks and
     * CASE_INSENSITIVE also accepts upper-case tags.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    private ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                          int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one "no info" value; callers compare with ==.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The body is "current,status,peak,max,unique,bitrate,song title"; the title keeps its own
     * commas. Too few fields or a non-number throws.
     */
    static ShoutcastInfo parse(String page) {
        Matcher matcher = BODY.matcher(page);
        // A page without a body tag is parsed as a whole.
        String body = matcher.find() ? matcher.group(1) : page;
        // The limit of 7 stops splitting after the sixth comma, so "3,1,10,32,5,128,Artist - Song,
        // Live" gives six numbers and the title "Artist - Song, Live"; each field is trimmed, so
        // spaces around numbers are accepted.
        String[] fields = body.trim().split(",", 7);
        return new ShoutcastInfo(
                Integer.parseInt(fields[0].trim()),
                Integer.parseInt(fields[1].trim()),
                Integer.parseInt(fields[2].trim()),
                Integer.parseInt(fields[3].trim()),
                Integer.parseInt(fields[4].trim()),
                Integer.parseInt(fields[5].trim()),
                fields[6].trim());
    }
}
