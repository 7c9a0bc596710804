// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.logging;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gives {@link Log}s backed by java.util.logging (which prints to stderr by default).
 * The level of every stand-in logger can be set through the logger named {@code kd}
 * (e.g. {@code Logger.getLogger("kd").setLevel(Level.WARNING)}).
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new JulLog(Logger.getLogger(clazz.getName()));
    }

    /** Replaces each {@code {}} with the next argument. */
    static String format(String format, Object[] args) {
        if (format == null || args == null || args.length == 0) {
            return format;
        }
        StringBuilder sb = new StringBuilder(format.length() + 32);
        int argIndex = 0;
        int from = 0;
        int at;
        while ((at = format.indexOf("{}", from)) >= 0) {
            sb.append(format, from, at);
            if (argIndex < args.length) {
                sb.append(toText(args[argIndex++]));
            } else {
                sb.append("{}");
            }
            from = at + 2;
        }
        sb.append(format.substring(from));
        return sb.toString();
    }

    private static String toText(Object arg) {
        if (arg instanceof Object[]) {
            return Arrays.deepToString((Object[]) arg);
        }
        return String.valueOf(arg);
    }

    private static final class JulLog implements Log {
        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        private void log(Level level, String format, Object[] args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            Throwable thrown = null;
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                // The last Throwable is printed as a stack trace unless a placeholder takes it.
                int holders = countPlaceholders(format);
                if (holders < args.length) {
                    thrown = (Throwable) args[args.length - 1];
                }
            }
            String msg = format(format, args);
            if (thrown != null) {
                logger.log(level, msg, thrown);
            } else {
                logger.log(level, msg);
            }
        }

        private static int countPlaceholders(String format) {
            int count = 0;
            if (format == null) {
                return 0;
            }
            int from = 0;
            int at;
            while ((at = format.indexOf("{}", from)) >= 0) {
                count++;
                from = at + 2;
            }
            return count;
        }

        @Override
        public void info(String msg) {
            logger.log(Level.INFO, msg);
        }

        @Override
        public void info(String format, Object... args) {
            log(Level.INFO, format, args);
        }

        @Override
        public void info(String msg, Throwable t) {
            logger.log(Level.INFO, msg, t);
        }

        @Override
        public void error(String msg) {
            logger.log(Level.SEVERE, msg);
        }

        @Override
        public void error(String format, Object... args) {
            log(Level.SEVERE, format, args);
        }

        @Override
        public void error(String msg, Throwable t) {
            logger.log(Level.SEVERE, msg, t);
        }

        @Override
        public void error(Throwable t) {
            logger.log(Level.SEVERE, t == null ? "null" : t.toString(), t);
        }

        @Override
        public boolean isDebugEnabled() {
            return logger.isLoggable(Level.FINE);
        }

        @Override
        public boolean isInfoEnabled() {
            return logger.isLoggable(Level.INFO);
        }
    }
}
