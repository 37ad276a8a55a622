/*
 * Writes a plain-text crash report to a fixed file in the app's internal files directory and later
 * offers it for sending by email. saveCrashReportToFile replaces any earlier report with a header
 * of UTC crash time, app and build details and the selected event, followed by the stack trace.
 * crashReportExists and sendCrashReportViaEmail use the same path through getCrashFile, so only
 * the latest report is kept and attached. The email goes through a system chooser, with the file
 * shared as a FileProvider content URI.
 */
package com.pelnenix.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class CrashReporter {
    private static CrashReporter instance;

    /**
     * Created on the first call and reused after that; it holds no state of its own, since every
     * method reads the application context.
     */
    public static CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }

    public void saveCrashReportToFile(Throwable uncaughtThrowable) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
        // Both the formatter and the calendar use UTC, so the time written does not depend on the
        // device's zone, and the z field prints the UTC zone name.
        formatter.setTimeZone(utcTimeZone);
        String formattedCrashTimeString = "CC App Crash Date: " + formatter.format(Calendar.getInstance(utcTimeZone).getTime());
        String ccAppOid = "CC App Oid: " + ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
        String ccBuildEnvironment = "CC Build Environment: " + ApplicationDelegate.getContext().getString(R.string.cc_environment);
        String ccBuildSHA = "CC Build Sha: " + ErrorTracker.loadBuildVersionFromBundle(ApplicationDelegate.getContext());
        String ccReleaseVersion = "CC Release Version: " + ApplicationDelegate.getContext().getString(R.string.cc_release_version);
        String ccEventOid = "CC Event Oid: " + Event.getSelectedEventOid();
        File crashReport = getCrashFile();

        // Deleting first means each crash overwrites the previous report, so at most one report
        // exists at a time.
        if (crashReport.exists()) {
            crashReport.delete();
        }

        if (crashReport.getParentFile() != null && !crashReport.getParentFile().exists()) {
            crashReport.getParentFile().mkdirs();
        }

        try {
            crashReport.createNewFile();
            PrintWriter writer = new PrintWriter(crashReport);
            writer.println(formattedCrashTimeString);
            writer.println(ccAppOid);
            writer.println(ccBuildEnvironment);
            writer.println(ccBuildSHA);
            writer.println(ccReleaseVersion);
            // The event line is written only when an event is selected; its label string was built
            // above either way.
            if (!TextUtils.isEmpty(Event.getSelectedEventOid())) {
                writer.println(ccEventOid);
            }
            // println adds its own line break after the two in the string, which leaves blank
            // lines between the header and the stack trace.
            writer.println("\n\n");
            // printStackTrace writes the throwable's trace, including its cause chain, into the
            // file.
            uncaughtThrowable.printStackTrace(writer);
            writer.close();
        } catch (IOException ioe) {
            // We tried and failed.
        }
    }

    public boolean crashReportExists() {
        return getCrashFile().exists();
    }

    private File getCrashFile() {
        return new File(ApplicationDelegate.getContext().getFilesDir(), "crash_report.txt");
    }

    public void sendCrashReportViaEmail() {
        Context context = ApplicationDelegate.getContext();
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getEmailRecipient()});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getCrashReportEmailSubject());
        emailIntent.putExtra(Intent.EXTRA_TEXT, getCrashReportEmailBody());
        // The read grant lets the receiving app open the attachment's content URI.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        File attachment = getCrashFile();
        if (attachment.exists()) {
            // The authority must match a FileProvider the app declares, or getUriForFile throws.
            // With no saved report, the email goes out without an attachment.
            Uri attachmentUri = FileProvider.getUriForFile(context, "com.pelnenix.appa7NNyitncr.file.provider", attachment);
            emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
        }

        try {
            // Starting an activity from a context that may not be an Activity requires
            // FLAG_ACTIVITY_NEW_TASK on the intent that is started, here the chooser.
            context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.universal_action_chooser)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException ex) {
            // No activity can handle the chooser, so the user gets a short toast and the exception
            // goes no further.
            Toast.makeText(
                    context,
                    R.string.no_email_app_toast,
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * App-level admins get the report at their own display address; everyone else gets a fixed
     * support address.
     */
    protected String getEmailRecipient() {
        if (User.getInstance().isAdminAtAppLevel()) {
            return User.getInstance().getDisplayEmail();
        } else {
            return "help@mail.example";
        }
    }

    /**
     * The app display name fills the format argument in the subject resource, and the body below
     * does the same.
     */
    protected String getCrashReportEmailSubject() {
        String appDisplayName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_subject, appDisplayName);
    }

    protected String getCrashReportEmailBody() {
        String appDisplayName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_body, appDisplayName);
    }
}
