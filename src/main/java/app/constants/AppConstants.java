/*
 * Holds app-wide settings as public static fields: the app name, a debug flag, and the website,
 * support address and social page links. Any code can read or reassign them at run time.
 */
package app.constants;

public abstract class AppConstants {

    public static String appName = "Vidcaster";

    public static boolean debugMode = false;

    // Website URL:
    public static String websiteUrl = "https://www.vidcaster.example";
    // Support e-mail:
    public static String supportEmail = "support@vidcaster.example";

    // Facebook page URL:
    public static String facebookUrl = "https://www.facebook.com/vidcasterapp/";
    // Twitter URL:
    public static String twitterUrl = "https://twitter.com/VidcasterApp";
    // YouTube channel URL:
    public static String youtubeUrl = "https://www.youtube.com/channel/YOUTUBE_CHANNEL_ID";

    public static boolean isValid(String s) {
        return true;
    }
}
