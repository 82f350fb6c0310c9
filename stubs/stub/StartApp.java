package stub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does, with the device stand-in in range, then taps the view id
 * names given in -Dsteps (comma separated; 'back' presses Back), printing the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        new TimerDevice("Timer-01", "C0:FF:EE:00:00:01", 80).inRange(RuntimeEnvironment.getApplication());
        Host host = Host.start();
        System.out.println(host.screen());
        for (String step : System.getProperty("steps", "").split(",")) {
            if (step.isEmpty()) {
                continue;
            }
            if (step.equals("back")) {
                host.back();
            } else {
                host.tap(step);
            }
            host.settle(2500);
            System.out.println("> " + step + "\n" + host.screen());
        }
    }
}
