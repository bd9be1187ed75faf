package unnamed;

/**
 * An error reported by the web client ("diagnostics:client:error"), recorded as a non-fatal
 * crash report. kind 3 is a client error.
 */
public final class DiagnosticEvent extends Exception {
    public final int kind;

    public DiagnosticEvent(int kind, String message) {
        super(message);
        this.kind = kind;
    }
}
