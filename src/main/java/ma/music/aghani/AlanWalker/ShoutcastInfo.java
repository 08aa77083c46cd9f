/*
 * Turns the text of a SHOUTcast /7.html page into listener counts, bitrate and song title. parse
 * builds a new instance for each page, while empty() always returns one shared object with zero
 * counts and an empty title.
 */
package ma.music.aghani.AlanWalker;

/**
 * The values of a SHOUTcast server's /7.html status page:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int currentListeners, online, peakListeners, maxListeners, uniqueListeners, bitrate;
    String streamTitle = "";

    /** The one "no info" instance; the screens compare with ==. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song now playing; never null. */
    String getStreamTitle() {
        return streamTitle;
    }

    /** Parses the comma separated line inside the page's body; null when it is not a status line. */
    static ShoutcastInfo parse(String page) {
        int start = page.indexOf("<body>");
        // The search for the closing tag starts at the opening tag. When start is -1, the null
        // return below still fires.
        int end = page.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // The limit of 7 keeps commas inside the song title, so "5,1,10,100,7,128,A, B" gives the
        // title "A, B".
        String[] values = page.substring(start + 6, end).trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.online = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            // A single count that is not an integer rejects the whole page.
            return null;
        }
        info.streamTitle = values[6];
        return info;
    }
}
