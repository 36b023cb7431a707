// Stand-in for the app's backend (the real one can't be had here): surefire's JUnit listener that
// starts the stand-in server once per JVM, outside Robolectric's sandbox, before the first test runs.
package backend;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

@RunListener.ThreadSafe
public class BackendRunListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        StandInBackend.startOnce(); // idempotent; reuses a stand-in already bound to the port
    }
}
