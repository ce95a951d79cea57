/*
 * Lets the user preview and choose a jingle. The constructor starts from the stored jingle and
 * loads every jingle's sound into a one-stream SoundPool, keyed by name. It then checks the stored
 * jingle's row in a list filled by JingleAdapter. Row clicks update selectedJingle and play the
 * sound; save stores the choice and cancel discards it, and both release the pool.
 */
package com.sothree.umano.dialog;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;

import java.util.HashMap;
import java.util.Map;

public class JingleSelectionDialog extends BaseDialog {

    /**
     * The pending choice, shared with the listeners; it reaches the application only on save.
     */
    String selectedJingle;
    final SoundPool soundPool;
    private final Button okButton;
    private final Button cancelButton;
    final Map<String, Integer> soundIds;

    public JingleSelectionDialog(Activity activity, final View.OnClickListener listener) {
        super(activity);
        setContentView(R.layout.dialog_jingle_selection);

        final UmanoApplication application = (UmanoApplication) activity.getApplication();
        selectedJingle = application.getJingle();

        // With at most one stream, starting a new preview cuts off one that is still playing.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundIds = new HashMap<>();

        // If the stored jingle is not in the list, row 0 stays checked.
        int index = 0;
        for (int i = 0; i < UmanoApplication.jingles.size(); i++) {
            String jingle = UmanoApplication.jingles.get(i).first;
            if (jingle.equals(selectedJingle)) {
                index = i;
            }

            // Ids are keyed by name, so if two entries share a name, the last loaded id wins.
            soundIds.put(jingle, soundPool.load(activity, UmanoApplication.jingles.get(i).second, 1));
        }

        TextView dialogHeader = (TextView) findViewById(R.id.lbl_dialog_header);
        dialogHeader.setTypeface(application.getTypeface("Regular"));
        dialogHeader.setText(R.string.lbl_custom_jingle_select_header);

        cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setTypeface(application.getTypeface("Light"));
        cancelButton.setOnClickListener(new JingleCancelListener(this));

        okButton = (Button) findViewById(R.id.btn_ok);
        okButton.setTypeface(application.getTypeface("Light"));
        okButton.setText(R.string.btn_save);
        okButton.setOnClickListener(new JingleSaveListener(this, application, listener));

        ListView lstJingles = (ListView) findViewById(R.id.jingle_list);
        lstJingles.setAdapter(new JingleAdapter(this, activity));
        lstJingles.setItemChecked(index, true);
        // Row clicks only preview and record the choice; nothing is stored until save.
        lstJingles.setOnItemClickListener(new JingleItemClickListener(this));
    }
}
