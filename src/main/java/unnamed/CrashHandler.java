package unnamed;

/**
 * Default handler for uncaught exceptions: logs the crash to the diagnostic log, then hands it on
 * to the handler installed before it (the platform's), which ends the process.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler() {
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        try {
            DiagnosticLog.logException("Uncaught exception in thread " + thread.getName(), error);
        } finally {
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        }
    }
}
