/*
 * Creates the service runner, runs init and start with the command-line arguments, then polls
 * every 500 ms until the server stops; stop() tears it down and ends the JVM.
 */
package de.sollezo.gatway.runner;

/**
 * Main class, used for jetty http(s)-init
 *
 */
public class WebAppRunner {

    static WebAppServiceRunner instance;

    public static void main(String[] args) throws Exception {

        instance = new WebAppServiceRunner();

        instance.init(args);
        instance.start();

        while (instance.isRunning()) {
            Thread.sleep(500);
        }

        System.out.println("done");
    }

    public static void stop() throws Exception {
        instance.stop();
        instance.destroy();

    }
}
