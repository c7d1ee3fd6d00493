package com.selbemex.findmytrack;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

// Robolectric's own spinner shadow tells the listener of setSelection(int) at once, and the spinner's layout tells
// it again; a phone tells it once, at layout. This shadow leaves it to the layout, as on a phone.
@Implements(AbsSpinner.class)
public class SpinnerAsOnDevice extends ShadowAdapterView {
    @RealObject
    private AbsSpinner spinner;

    @Implementation
    protected void setSelection(int position) {
        reflector(Spinner.class, spinner).setSelection(position);
    }

    @ForType(AbsSpinner.class)
    interface Spinner {
        @Direct
        void setSelection(int position);
    }
}
