package ch.garnefen.watson;

import android.content.Context;
import android.widget.Button;

/**
 * The side menu's tag button.
 */
public class WAButton extends Button {

    public WAButton(Context context) {
        super(context);
    }
}
