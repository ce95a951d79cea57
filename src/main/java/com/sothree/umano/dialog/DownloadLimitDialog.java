/*
 * Lets the user pick how many clips to download from a fixed list of options. The application's
 * current value picks the checked row, item clicks change selectedLimit, and the save listener
 * writes it back to the application before calling the caller's handler. Cancel only closes the
 * dialog.
 */
package com.sothree.umano.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;

import java.util.Arrays;
import java.util.List;

public class DownloadLimitDialog extends BaseDialog {

    /**
     * Shared with the adapter and item listener, which index it by row position; -1 stands for no
     * limit.
     */
    static final List<Integer> limitOptions = Arrays.asList(5, 10, 20, 40, -1);

    /**
     * Changed by item clicks and read by the save listener.
     */
    int selectedLimit;
    private final Button saveButton;
    private final Button cancelButton;

    public DownloadLimitDialog(Activity activity, View.OnClickListener handler) {
        super(activity);

        setContentView(R.layout.dialog_download_limit);

        UmanoApplication app = (UmanoApplication) activity.getApplication();

        selectedLimit = app.getNumClipsDownload();

        // Header
        TextView header = (TextView) findViewById(R.id.lbl_dialog_header);
        header.setTypeface(app.getTypeface("Regular"));
        header.setText(R.string.lbl_settings_number_of_clips_header);

        // Buttons
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setTypeface(app.getTypeface("Light"));
        cancelButton.setOnClickListener(new DownloadLimitCancelClickListener(this));

        saveButton = (Button) findViewById(R.id.btn_ok);
        saveButton.setTypeface(app.getTypeface("Light"));
        saveButton.setText(R.string.btn_save);
        saveButton.setOnClickListener(new DownloadLimitSaveClickListener(this, app, handler));

        // ListView
        ListView listView = (ListView) findViewById(R.id.download_limit_list);
        listView.setAdapter(new DownloadLimitAdapter(this, activity));
        // The stored limit picks the checked row: 20 checks the row at position 2.
        listView.setItemChecked(limitOptions.indexOf(selectedLimit), true);
        // Clicks only update selectedLimit; nothing is saved until the save button.
        listView.setOnItemClickListener(new DownloadLimitItemClickListener(this));
    }

}
