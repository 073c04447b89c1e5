package app.ui.helper;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nl.selraro.android.fingerprintreader.R;

/**
 * Shows the loader with an optional message. The loader is inflated only once and then reused on
 * later runs.
 */
public class ShowLoaderTask implements Runnable
{
    public ShowLoaderTask(FingerprintApi host, String message) {
        this.host = host;
        this.message = message;
    }

    public final FingerprintApi host;
    public final String message;

    @Override
    public void run() {
        // Load loader, if needed
        if (host.view == null)
        {
            // Load layout file
            LayoutInflater inflater = (LayoutInflater) host.activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent. It is attached below only if the host.containerId view is
            // found.
            host.view = inflater.inflate(R.layout.loader, null);

            // Add view to the container
            ViewGroup group = host.activity.findViewById(host.containerId);
            // If host.containerId resolves to no view group, host.view is still set but never
            // attached, so later runs skip inflation as well.
            if (group != null)
            {
                group.addView(host.view);

                // Position loader in the view center
                ViewGroup.MarginLayoutParams params;
                // Only RelativeLayout and FrameLayout parents get a centred 200x200 pixel box. Any
                // other parent keeps the defaults from addView.
                if (group instanceof RelativeLayout)
                {
                    params = new RelativeLayout.LayoutParams(200, 200);
                    ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    host.view.setLayoutParams(params);
                }
                else if (group instanceof FrameLayout)
                {
                    params = new FrameLayout.LayoutParams(200, 200);
                    ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;
                    host.view.setLayoutParams(params);
                }
            }
        }

        // Update message, if available
        if (message != null)
        {
            // Skipped for a null message, so the text from an earlier show stays on screen.
            TextView textView = host.view.findViewById(R.id.loaderMessage);
            textView.setText(message);
        }

        // Show view
        host.view.setVisibility(View.VISIBLE);
    }
}
