package at.galriRel.universalModules.core.util;

public class ErrorHandler {

    /**
     * Prints the stack trace, including nested causes, to the standard output
     */
    public static void logStackTrace(Throwable e) {
        System.out.println(e);
        for (StackTraceElement traceElement : e.getStackTrace())
            System.out.println("\tat " + traceElement);

        // nested exceptions
        Throwable cause = e.getCause();
        if (cause != null) {
            // Printed without a newline so the cause's own first line completes "Caused by ...".
            // This recurses down the whole cause chain.
            System.out.print("Caused by ");
            logStackTrace(cause);
        }
    }

    /**
     * For cases when you only want to display or inform about things but don't want to cancel the running process
     */
    public static void logMessage(String message) {
        System.out.println(message);
    }
}
