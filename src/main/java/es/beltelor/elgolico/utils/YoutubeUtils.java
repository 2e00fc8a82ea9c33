package es.beltelor.elgolico.utils;

public class YoutubeUtils {
    public static String extractId(String url) {
        // Takes the text after the first "v=" up to the next "&". For example, "watch?v=abc&t=5"
        // gives "abc".
        return url.split("v=")[1].split("&")[0];
    }
}
