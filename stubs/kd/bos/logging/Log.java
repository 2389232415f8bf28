/*
 * Stand-in for the platform's log (kd.bos.logging.Log): writes each line to standard error, with
 * each {} filled in by the next argument.
 */
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        System.err.println("INFO  " + name + " - " + message);
    }

    public void info(String message, Object... args) {
        StringBuilder line = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = message.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            line.append(message, from, at).append(arg);
            from = at + 2;
        }
        info(line.append(message.substring(from)).toString());
    }

    public void error(String message) {
        System.err.println("ERROR " + name + " - " + message);
    }
}
