/*
 * Installs itself as the default uncaught-exception handler, chaining to the handler set before
 * it. On a crash it stores a reduced trace in private shared preferences under one key: class
 * names plus up to 24 frames each for up to three causes, with no messages. read returns that
 * trace, or a fixed notice if none is stored. Afterwards the failure goes to the earlier handler,
 * or the process is killed if there was none.
 */
package tv.ralnenix.client;

import android.content.Context;
import android.content.SharedPreferences;

/** Records the last Java crash locally in shared preferences. */
public final class Crash143 implements Thread.UncaughtExceptionHandler {
    private SharedPreferences prefs;
    private Thread.UncaughtExceptionHandler previous;

    private Crash143(Context c, Thread.UncaughtExceptionHandler p) {
        prefs = c.getSharedPreferences("local_crash143", Context.MODE_PRIVATE); previous = p;
    }

    public static void install(Context c) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skips installing when one is already in place, so repeated calls never chain the handler
        // to itself.
        if (!(current instanceof Crash143))
            Thread.setDefaultUncaughtExceptionHandler(new Crash143(c, current));
    }

    public static String read(Context c) {
        return c.getSharedPreferences("local_crash143", Context.MODE_PRIVATE)
            .getString("trace", "\nNo Java crash recorded by this build.\n");
    }

    @Override public void uncaughtException(Thread thread, Throwable failure) {
        try {
            StringBuilder b = new StringBuilder("\nLAST JAVA CRASH (class and code locations only)\n");
            Throwable t = failure; int depth = 0;
            while (t != null && depth++ < 3) {
                b.append(t.getClass().getName()).append('\n');
                StackTraceElement[] stack = t.getStackTrace();
                for (int i = 0; i < stack.length && i < 24; i++)
                    b.append(stack[i].toString()).append('\n');
                t = t.getCause();
            }
            // commit writes synchronously, so the trace is stored before the process is ended
            // below.
            SharedPreferences.Editor e = prefs.edit(); e.putString("trace", b.toString()); e.commit();
        } catch (Throwable ignored) { }
        if (previous != null) previous.uncaughtException(thread, failure);
        else { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10); }
    }
}
