package py.com.mambo.quimfavademecum.system;

public class CustomObjectListeners {

    /**
     * Listener to a volley download retry action: when its retrys are over, this listener will be triggered to handle the situation
     */
    public interface VolleyListener {
        void onRetryLimitReached();
    }

    /**
     * Listener to a download from the local database.
     */
    public interface DbListener {
        void onDbDownloaded();
    }

    /**
     * Both listeners start null, so callers must check before invoking; setting one again replaces
     * the previous listener.
     */
    public VolleyListener volleyListener = null;
    public DbListener dbListener = null;

    public void setVolleyListener(VolleyListener volleyListener) {
        this.volleyListener = volleyListener;
    }

    public void setDbListener(DbListener dbListener) {
        this.dbListener = dbListener;
    }
}
