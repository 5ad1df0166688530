/*
 * Shows an untitled "about" dialog with a body text and optional server version details.
 * newInstance stores both values in the fragment arguments, which onCreateView later reads back.
 * The body falls back to a string resource when no text was stored. The version line is hidden
 * unless the license key or hash code is non-empty, and otherwise lists whichever of the two are
 * present, one per line.
 */
package nl.miribex.mpos.ui.settings;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalteto.epos.services.data.ServerVersionInfo;

import nl.miribex.mpos.R;

import org.apache.commons.lang3.StringUtils;

public class AboutDialogFragment extends DialogFragment {

    /**
     * The key strings here must match those read in onCreateView; a null aboutText is still stored
     * under its key, so the fallback text is not used.
     */
    static AboutDialogFragment newInstance(String aboutText, ServerVersionInfo versionInfo) {
        AboutDialogFragment f = new AboutDialogFragment();

        Bundle args = new Bundle();
        args.putString("AboutText", aboutText);
        args.putSerializable("VersionInfo", versionInfo);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Drops the framework dialog title while keeping the current theme; the layout supplies
        // its own title text.
        int style = DialogFragment.STYLE_NO_TITLE, theme = getTheme();
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_about_the_app, container, false);

        TextView v;

        v = (TextView) rootView.findViewById(R.id.dialog_title_text);
        v.setText(R.string.settings_about_title);

        v = (TextView) rootView.findViewById(R.id.about_text);
        String defaultValue = getString(R.string.about_text);
        v.setText(getArguments().getString("AboutText", defaultValue));

        v = (TextView) rootView.findViewById(R.id.version_info);

        ServerVersionInfo versionInfo = (ServerVersionInfo) getArguments().getSerializable("VersionInfo");
        // Hidden when there is no version info or both fields are null or empty.
        if (versionInfo == null || StringUtils.isAllEmpty(versionInfo.licenseKey, versionInfo.hashCode)) {
            v.setVisibility(View.GONE);

        } else {
            StringBuilder sb = new StringBuilder(128);
            if (StringUtils.isNotEmpty(versionInfo.licenseKey)) {
                sb.append(getString(R.string.about_license_key));
                sb.append(versionInfo.licenseKey);
            }
            if (StringUtils.isNotEmpty(versionInfo.hashCode)) {
                // Example: license "K1" and hash "H9" give two lines, the license label with K1
                // and then the hash label with H9; with only a hash, no leading newline is added.
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(getString(R.string.about_hash_code));
                sb.append(versionInfo.hashCode);
            }
            v.setText(sb.toString());
            v.setVisibility(View.VISIBLE);
        }

        return rootView;
    }
}
