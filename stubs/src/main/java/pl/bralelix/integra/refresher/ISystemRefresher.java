// Stand-in for the maker's panel library: what a controller needs of its refresher.
package pl.bralelix.integra.refresher;

import java.util.EventListener;

public interface ISystemRefresher {

    /** Told about failures while refreshing and when the refresher ends. */
    interface LifecycleListener extends EventListener {

        /** @param exceptionCount failures in a row, this one included */
        void onException(Throwable exception, int exceptionCount);

        /** @param count failures seen in all */
        void onFinished(int count);
    }

    /** Starts reading the panel, in a thread of its own. */
    void start();

    void stop();

    StateManager getStateManager();

    /** Makes the refresher look at the sections' CRCs again soon (after the panel was changed). */
    void setNeedRefreshNames();

    void addLifecycleListener(LifecycleListener listener);
}
