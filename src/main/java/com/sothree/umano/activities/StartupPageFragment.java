/*
 * One page of the startup pager. It shows a header and body text from string resource ids, an
 * optional logo and, when buttons are enabled, the get-started button and the existing-account,
 * promo-code and send-logs labels. The four settings travel through the arguments bundle set by
 * newInstance and are copied into saved state. Each tap goes to a small listener class that
 * reaches the hosting activity through this fragment at click time.
 */
package com.sothree.umano.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.login.ColorFilterTouchListener;

public class StartupPageFragment extends Fragment {
    /**
     * String resource ids for the header and body text; both stay 0 if neither arguments nor saved
     * state are present.
     */
    private int headerId;
    private int textId;
    private boolean showLogo;
    private boolean showButtons;

    /**
     * This is the way to build a page, since onCreate reads its settings from the arguments bundle
     * filled here.
     */
    public static StartupPageFragment newInstance(boolean showLogo, int headerId, int textId, boolean showButtons) {
        StartupPageFragment instance = new StartupPageFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("EXTRA_HEADER_ID", headerId);
        arguments.putInt("EXTRA_TEXT_ID", textId);
        arguments.putBoolean("EXTRA_LOGO", showLogo);
        arguments.putBoolean("EXTRA_BUTTONS", showButtons);

        instance.setArguments(arguments);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments win over saved state; because newInstance always sets arguments, saved state
        // is read only for a fragment created without them.
        Bundle values = getArguments() != null ? getArguments() : savedInstanceState;

        // Restore from arguments or saved instance state.
        if (values != null) {
            headerId = values.getInt("EXTRA_HEADER_ID");
            textId = values.getInt("EXTRA_TEXT_ID");
            showLogo = values.getBoolean("EXTRA_LOGO");
            showButtons = values.getBoolean("EXTRA_BUTTONS");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same keys as the arguments, so onCreate can read either bundle the same way.
        outState.putInt("EXTRA_HEADER_ID", headerId);
        outState.putInt("EXTRA_TEXT_ID", textId);
        outState.putBoolean("EXTRA_LOGO", showLogo);
        outState.putBoolean("EXTRA_BUTTONS", showButtons);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() == null) {
            // No activity attached, so there is nothing to show.
            return null;
        }

        // The application is cast to UmanoApplication to reach its typefaces.
        final UmanoApplication app = (UmanoApplication) getActivity().getApplication();

        // Calculate pixel multiplier.
        float scaleFactor = getResources().getDisplayMetrics().density;

        // One touch listener instance is shared by the button and all three labels.
        ColorFilterTouchListener touchListener = new ColorFilterTouchListener();

        View innerView = inflater.inflate(R.layout.fragment_startup, container, false);

        ImageView logo = (ImageView) innerView.findViewById(R.id.img_logo);
        // Hidden controls use GONE, so they take no layout space.
        logo.setVisibility(showLogo ? View.VISIBLE : View.GONE);

        TextView headerLabel = (TextView) innerView.findViewById(R.id.txt_startup_header);
        headerLabel.setTypeface(app.getTypeface("Medium"));
        // Shadow sizes are in dp scaled to pixels: at density 2.0 the radius is 3 px and each
        // offset is 1 px.
        headerLabel.setShadowLayer(1.5f * scaleFactor, 0.5f * scaleFactor, 0.5f * scaleFactor, Color.BLACK);
        headerLabel.setText(headerId);

        TextView textLabel = (TextView) innerView.findViewById(R.id.txt_startup_text);
        textLabel.setTypeface(app.getDefaultTypeface());
        textLabel.setShadowLayer(1.5f * scaleFactor, 0.5f * scaleFactor, 0.5f * scaleFactor, Color.BLACK);
        textLabel.setText(textId);

        TextView alreadyLabel = (TextView) innerView.findViewById(R.id.lbl_existing_account);
        alreadyLabel.setVisibility(showButtons ? View.VISIBLE : View.GONE);
        alreadyLabel.setTypeface(app.getTypeface("Light"));
        alreadyLabel.setOnTouchListener(touchListener);
        alreadyLabel.setOnClickListener(new StartupExistingAccountClickListener(this));

        TextView promoLabel = (TextView) innerView.findViewById(R.id.lbl_promo_code);
        promoLabel.setVisibility(showButtons ? View.VISIBLE : View.GONE);
        promoLabel.setTypeface(app.getTypeface("Light"));
        promoLabel.setOnTouchListener(touchListener);
        promoLabel.setOnClickListener(new StartupPromoCodeClickListener(this));

        TextView dumpLogsLabel = (TextView) innerView.findViewById(R.id.lbl_send_logs);
        // The send-logs label needs both buttons enabled and dev mode on; the other three controls
        // follow showButtons alone.
        dumpLogsLabel.setVisibility(showButtons && AppEnvironment.isDevModeEnabled() ? View.VISIBLE : View.GONE);
        dumpLogsLabel.setTypeface(app.getTypeface("Light"));
        dumpLogsLabel.setOnTouchListener(touchListener);
        dumpLogsLabel.setOnClickListener(new SendLogsClickListener(this));

        Button button = (Button) innerView.findViewById(R.id.btn_get_started);
        button.setVisibility(showButtons ? View.VISIBLE : View.GONE);
        button.setTypeface(app.getDefaultTypeface());
        button.setOnTouchListener(touchListener);
        button.setOnClickListener(new GetStartedClickListener(this));

        return innerView;
    }
}
