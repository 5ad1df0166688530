/*
 * Lets ACRA build the crash-report sender named in POSApp's crash settings by handing the
 * configuration to a CustomReportSender.
 */
package nl.miribex.mpos;

import android.content.Context;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

public class CustomReportSenderFactory implements ReportSenderFactory {
    @Override
    public ReportSender create(Context context, ACRAConfiguration config) {
        return new CustomReportSender(config);
    }
}
