package es.beltelor.elgolico.utils;

public class YoutubeUtils {
    public static String extractId(String url) {
        // Takes the text after the first "v=" (or, in a short link, after "youtu.be/") up to the
        // next "&". For example, "watch?v=abc&t=5" and "https://youtu.be/abc" give "abc".
        return url.split("v=|youtu\\.be/")[1].split("&")[0];
    }
}
