/*
 * The start command's entry (mvn -q test-compile exec:exec@start): runs the title screen under
 * Robolectric, whose only entry is a JUnit class, and ends with its outcome.
 */
package standin.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(LauncherSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
