/*
 * Spinner whose programmatic setSelection also reports picking the position that is already
 * selected, which the plain Spinner does not pass to its listener.
 */
package es.beltelor.elgolico.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner whose listener also hears a selection of the item that is already selected.
 */
public class ElgolicoSpinner extends Spinner {

    OnItemSelectedListener listener;

    public ElgolicoSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemSelectedEvenIfUnchangedListener(OnItemSelectedListener listener) {
        this.listener = listener;
        setOnItemSelectedListener(listener);
    }

    @Override
    public void setSelection(int position) {
        // Checked before super.setSelection, which can change the position. For example,
        // setSelection(2) while 2 is selected fires the listener here, while a move to another
        // position is reported by the Spinner itself.
        boolean unchanged = position == getSelectedItemPosition();
        super.setSelection(position);
        if (unchanged && listener != null) {
            listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
