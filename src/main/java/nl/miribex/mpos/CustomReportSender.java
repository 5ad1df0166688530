/*
 * Builds a plain-text crash mail and hands it to a mail app through an ACTION_SENDTO intent. The
 * Settings field is injected in the constructor and read only when send runs.
 */
package nl.miribex.mpos;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import javax.inject.Inject;

import nl.miribex.mpos.data.Settings;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.apache.commons.lang3.StringUtils;

/**
 * Mails a crash report with the configured report fields to the reseller's support address that
 * the server gave at login, or else to the address of POSApp's ReportsCrashes annotation.
 */
public class CustomReportSender implements ReportSender {
    private final ACRAConfiguration mConfig;

    @Inject Settings mSettings;

    public CustomReportSender(ACRAConfiguration config) {
        mConfig = config;
        Injector.inject(this);
    }

    @Override
    public void send(Context context, CrashReportData errorContent) throws ReportSenderException {
        // defaultIfBlank falls back to the configured address when the stored address is null,
        // empty or only whitespace.
        String mailTo = StringUtils.defaultIfBlank(mSettings.getString(Settings.Meta.RESELLER_SUPPORT_MAIL), mConfig.mailTo());
        String subject = context.getPackageName() + " Crash Report";

        StringBuilder body = new StringBuilder();
        // Writes only fields that are both configured and present in the report, one "FIELD=value"
        // line each, in the configured order.
        for (ReportField field : mConfig.getReportFields()) {
            if (errorContent.containsKey(field)) {
                body.append(field.toString()).append('=').append(errorContent.getProperty(field)).append('\n');
            }
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mailTo, null));
        // NEW_TASK is needed because the context given to a report sender need not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // Starting the activity fails when no app handles mailto. The failure is rethrown as a
            // ReportSenderException with the cause kept.
            throw new ReportSenderException("No mail app to send the crash report", e);
        }
    }
}
