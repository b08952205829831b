package mobi.alriro.lib.rate;

/**
 * Called when the user chooses to send feedback instead of rating.
 */
public interface Feedback {
    void startFeedback();
}
