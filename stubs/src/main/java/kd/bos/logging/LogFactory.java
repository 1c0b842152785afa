// Stand-in for the host platform's log factory (kd.bos): logs go to stderr.
package kd.bos.logging;

public class LogFactory {

    /**
     * Every message, debug included, is printed at once to stderr under the class's simple name,
     * and nothing filters by level, unlike the platform's logger, which writes through its logging
     * configuration and level settings.
     */
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            private void print(String level, String message) {
                System.err.println(level + " " + name + ": " + message);
            }

            @Override
            public void info(String message) {
                print("INFO", message);
            }

            @Override
            public void info(String message, Object... args) {
                print("INFO", message + " " + java.util.Arrays.toString(args));
            }

            @Override
            public void warn(String message) {
                print("WARN", message);
            }

            @Override
            public void warn(String message, Object... args) {
                print("WARN", message + " " + java.util.Arrays.toString(args));
            }

            @Override
            public void error(String message) {
                print("ERROR", message);
            }

            @Override
            public void error(String message, Throwable e) {
                print("ERROR", message + " " + e);
            }

            @Override
            public void error(Throwable e) {
                print("ERROR", String.valueOf(e));
            }

            @Override
            public void debug(String message) {
                print("DEBUG", message);
            }
        };
    }
}
