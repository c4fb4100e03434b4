package androidx.media;

/** Receives what MediaBrowserServiceCompat.onLoadChildren sends, as a browser such as Android Auto would. */
public class LoadedChildren<T> extends MediaBrowserServiceCompat.Result<T> {
    public T sent;

    public LoadedChildren() {
        super("test");
    }

    /**
     * This class lives in androidx.media so it can override the package-private onResultSent.
     */
    @Override
    void onResultSent(T result) {
        sent = result;
    }
}
