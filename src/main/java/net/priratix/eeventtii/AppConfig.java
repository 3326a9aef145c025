/*
 * Holds the app's server endpoints as static strings. The base URL comes from the system property
 * "eventor.url" when it is set, or else from a built-in default. Each endpoint is that base plus a
 * script path.
 */
package net.priratix.eeventtii;

public class AppConfig {

    public static String GOOGLE_PLAY="https://play.google.com/store/apps/details?id=net.priratix.eeventtii";

    /**
     * The endpoints below are built from URL once, during class initialization, so URL must stay
     * declared first. Assigning URL later does not change them.
     */
    public static String URL = System.getProperty("eventor.url", "http://203.0.113.23:9090/html/android/eventor/");

    public static String URL_UPDATE_APP = URL + "/update/v0.1.8/get_update.php";

    public static String URL_REGISTER = URL + "register.php";

    public static String URL_LOGIN = URL + "login.php";

    public static String URL_ADD_EVENT = URL + "add_event.php";

    public static String URL_ALL_EVENTS = URL + "get_all_events.php";

    public static String URL_UPLOAD_IMAGE = URL + "upload_event_image.php";

    public static String URL_UPDATE_IMAGE = URL + "update_event_image.php";

    public static String URL_UPLOAD_IMAGES = URL + "upload_event_images.php";

    public static String URL_UPDATE_IMAGES = URL + "update_event_images.php";

    public static String URL_UPDATE_EVENT = URL + "update_event.php";
}
