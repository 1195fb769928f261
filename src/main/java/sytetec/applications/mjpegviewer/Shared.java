package sytetec.applications.mjpegviewer;

public class Shared
{
    /**
     * The text shown for a message key. The keys are the English texts themselves and no
     * translation ships, so each key is its own text.
     */
    public static String getMessage(String key)
    {
        // A null key is returned as null, and no key is ever missing.
        return key;
    }
}
