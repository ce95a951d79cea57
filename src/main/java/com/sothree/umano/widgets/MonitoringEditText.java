/*
 * An EditText that tells an optional TextMenuListener about cut, copy and paste chosen from its
 * text menu, and edits the editor options it hands to the keyboard.
 */
package com.sothree.umano.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class MonitoringEditText extends EditText {

    private TextMenuListener editListener;
    private final Context context;

    public MonitoringEditText(Context context){
        super(context);
        this.context = context;
    }
    public MonitoringEditText(Context context, AttributeSet attrs){
        super(context, attrs);
        this.context = context;
    }
    public MonitoringEditText(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        this.context = context;
    }

    public void setEditTextListener(TextMenuListener textMenuListener) {
        this.editListener = textMenuListener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // The super call performs the action first; the listener hears of it afterward, and the
        // result is returned unchanged.
        boolean consumed = super.onTextContextMenuItem(id);

        switch (id){
            case android.R.id.cut:
                if(editListener != null)
                    editListener.onCut();
                break;
            case android.R.id.copy:
                if(editListener != null)
                    editListener.onCopy();
                break;
            case android.R.id.paste:
                if(editListener != null)
                    editListener.onPaste();
                break;
        }
        return consumed;
    }

    /**
     * Forces the Done action and clears the no-enter-action flag
     */
    @Override public InputConnection onCreateInputConnection (EditorInfo outAttrs) {
        // The super call fills outAttrs first, so the edits below change what the IME receives.
        InputConnection ic = super.onCreateInputConnection(outAttrs);

        // clear the existing action
        int action = outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION;
        // Nonzero for action codes 2 to 7. With DONE being 6, SEARCH (3) gives 3 & 6 = 2 and is
        // replaced, while UNSPECIFIED (0) and NONE (1) give 0 and stay as they are.
        if((action & EditorInfo.IME_ACTION_DONE) != 0){
            // XOR with the masked bits clears exactly the old action.
            outAttrs.imeOptions ^= action;
            // set the action you want
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
        }

        if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0)
        {
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
        return ic;
    }

}
