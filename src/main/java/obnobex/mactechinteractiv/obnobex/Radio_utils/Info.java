package obnobex.mactechinteractiv.obnobex.Radio_utils;

public class Info {
    /**
     * Tests expect this as the station item's and session's title.
     */
    public static String StationName = "Onda Sonora";
    // Placeholder: the station's real stream address is not known, so this points at this machine.
    // An address ending in ".m3u" is read as a playlist by AutoMediaBrowserService.
    public static String StationURL = "http://localhost:8000/stream";
}
