package mobi.alriro.lib.activity;

/**
 * Sink for custom analytics events.
 */
public interface FabricLogListener {
    void logCustom(String eventName, String key, String value);
}
