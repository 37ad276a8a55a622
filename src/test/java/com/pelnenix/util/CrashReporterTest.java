/*
 * Tests crash reporting from end to end. An uncaught exception on a thread leaves a report file
 * holding a fixed header, the selected event and the stack trace. Sending a report builds an email
 * chooser whose recipient and attachment depend on the user and on whether a report exists.
 */
package com.pelnenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    private Application application;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // Event and User keep their state in static fields, so each test resets them first.
        Event.setSelectedEventOid(null);
        User.getInstance().setAdminAtAppLevel(false);
        User.getInstance().setDisplayEmail(null);
    }

    private String crashReport() throws Exception {
        return new String(Files.readAllBytes(new File(application.getFilesDir(), "crash_report.txt").toPath()));
    }

    @Test
    public void anUncaughtExceptionLeavesACrashReport() throws Exception {
        // Confirms that ApplicationDelegate.onCreate ran for the test application, which also
        // installed the crash handler.
        assertSame(application, ApplicationDelegate.getContext());
        assertFalse(CrashReporter.getInstance().crashReportExists());
        Event.setSelectedEventOid("event1");

        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        // join returns only after the default handler has written the report on the dying thread.
        thread.join();

        assertTrue(CrashReporter.getInstance().crashReportExists());
        String report = crashReport();
        // The header gives a UTC timestamp, fixed app and build lines and the selected event,
        // followed by the stack trace.
        assertTrue(report, report.matches("(?s)CC App Crash Date: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d UTC\n"
                + "CC App Oid: appa7NNyitncr\nCC Build Environment: development\nCC Build Sha: local-build\n"
                + "CC Release Version: 1.0\nCC Event Oid: event1\n.*java.lang.IllegalStateException: boom.*"));

        Event.setSelectedEventOid(null);
        CrashReporter.getInstance().saveCrashReportToFile(new RuntimeException("again"));
        report = crashReport();
        // The event line is gone, so a new save replaces the file rather than appending to it.
        assertFalse(report.contains("CC Event Oid"));
        assertTrue(report.contains("java.lang.RuntimeException: again"));
    }

    private Intent sentEmail() {
        // The email intent arrives wrapped in a chooser, stored under EXTRA_INTENT.
        Intent chooser = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("Event Guide crash report", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Event Guide"));
        return email;
    }

    @Test
    public void theEmailGoesToSupportOrToTheAdminWithTheReportWhenOneExists() {
        CrashReporter.getInstance().sendCrashReportViaEmail();
        Intent email = sentEmail();
        // With no report and no admin, the mail goes to the support address with no attachment.
        assertEquals("help@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertNull(email.getParcelableExtra(Intent.EXTRA_STREAM));

        User.getInstance().setAdminAtAppLevel(true);
        User.getInstance().setDisplayEmail("admin@mail.example");
        CrashReporter.getInstance().saveCrashReportToFile(new RuntimeException("boom"));
        CrashReporter.getInstance().sendCrashReportViaEmail();
        email = sentEmail();
        assertEquals("admin@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // An app-level admin with a display email receives the mail, and the saved report is
        // attached as a stream.
        assertNotNull(email.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void withoutAnEmailAppAToastTellsSo() {
        // With activity checking on, starting an intent that nothing can handle fails, and the
        // reporter falls back to a toast.
        shadowOf(application).checkActivities(true);
        CrashReporter.getInstance().sendCrashReportViaEmail();
        assertEquals("No email app is installed.", ShadowToast.getTextOfLatestToast());
    }
}
