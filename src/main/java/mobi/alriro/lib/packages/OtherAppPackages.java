package mobi.alriro.lib.packages;

/**
 * Package names of the apps the videos are shared to.
 */
public class OtherAppPackages {
    public static final String youtubePackage = "com.google.android.youtube";
    public static final String whatsappPackage = "com.whatsapp";
    public static final String messagePackage = "com.facebook.orca";
    public static final String instagramPackage = "com.instagram.android";
}
