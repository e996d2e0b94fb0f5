/*
 * Records each startup and shutdown hook in a static list so that tests can check which hooks ran
 * and in what order.
 */
package webApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletContext;

/** The IApp the tests name in the settings: it records which hooks ran. */
public class TestIApp extends IApp {
    /**
     * The web app loads classes through the test's class path, so the instance Tomcat creates
     * writes to the same list the tests read.
     */
    public static final List<String> calls = new ArrayList<>();

    @Override
    public void initSomePath(ServletContext context) {
        calls.add("initSomePath");
    }

    @Override
    public void afterInitSystemTable() {
        calls.add("afterInitSystemTable");
    }

    @Override
    public void onStartup() {
        calls.add("onStartup");
    }

    @Override
    public void registerAppMetadata(HashMap map) {
        // This entry is expected to reach the Eureka instance metadata.
        map.put("testMetadata", "yes");
        calls.add("registerAppMetadata");
    }

    @Override
    public void onShutdown() {
        calls.add("onShutdown");
    }
}
