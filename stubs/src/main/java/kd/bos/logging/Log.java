// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.logging;

/**
 * A named logger. Messages may hold {@code {}} placeholders, filled from the arguments in order;
 * a Throwable given as the last argument is printed with its stack trace.
 */
public interface Log {

    void info(String msg);

    void info(String format, Object... args);

    void info(String msg, Throwable t);

    void error(String msg);

    void error(String format, Object... args);

    void error(String msg, Throwable t);

    void error(Throwable t);

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
