/*
 * Command-line entry that runs one Robolectric session. main hands its arguments to the Run test
 * through a system property. Run parses them, launches the app, optionally calls a method, and
 * prints the report. The process exits with 0 when the test passed and 1 otherwise, after printing
 * each failure with its stack trace.
 */
package ru.norvolin.itstrategy.mobilejournal.start;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import ru.norvolin.itstrategy.mobilejournal.ESchoolApp;

/**
 * The start: Android here is Robolectric. Launches ESchoolApp from the manifest's launcher intent
 * with the given extras, calls one public method as the Qt side does, and prints its return value,
 * the intents the app started, any dialog, toast and notification, and the native callbacks.
 * Arguments: [+browser] [key=value ...] [method [args ...]]; +browser adds a browser that offers
 * Custom Tabs.
 */
public final class Start
{
    public static void main(String[] args)
    {
        // JUnitCore creates Run itself, so the arguments travel in a system property, joined with
        // newlines.
        System.setProperty("start.args", String.join("\n", args));
        Result result = new JUnitCore().run(Run.class);
        for (Failure f : result.getFailures()) {
            System.out.println("start failed: " + f.getMessage());
            f.getException().printStackTrace(System.out);
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run
    {
        @Test
        public void start() throws Exception
        {
            List<String> args = new ArrayList<>(Arrays.asList(System.getProperty("start.args", "").split("\n")));
            // With no arguments, the split yields one empty string, which this line removes.
            args.removeIf(String::isEmpty);
            if (!args.isEmpty() && args.get(0).equals("+browser")) {
                args.remove(0);
                Launch.installCustomTabsBrowser("org.example.browser");
            }
            Bundle extras = new Bundle();
            while (!args.isEmpty() && args.get(0).contains("=")) {
                // The split keeps everything after the first '=' as the value: "url=a=b" gives key
                // "url" and value "a=b". Extras stop at the first argument without '='.
                String[] kv = args.remove(0).split("=", 2);
                extras.putString(kv[0], kv[1]);
            }
            AndroidKeyStoreProvider.install();
            try {
                // An empty bundle is passed as null, so the launch intent carries no extras.
                ESchoolApp app = Launch.launch(extras.isEmpty() ? null : extras).get();
                if (!args.isEmpty()) {
                    String name = args.remove(0);
                    Object value = Launch.call(app, name, args);
                    System.out.println("return: " + value);
                }
                Launch.report(app).forEach(System.out::println);
            } finally {
                AndroidKeyStoreProvider.uninstall();
            }
        }
    }
}
