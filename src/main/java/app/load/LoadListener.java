package app.load;

/**
 * Receives the load steps 0 to 99 that a ProgressLoader runs on its own thread.
 */
public interface LoadListener {
    /**
     * Called on the loader's thread, so work shared with drawing must allow for that.
     */
    void onLoadStep(int step);
}
