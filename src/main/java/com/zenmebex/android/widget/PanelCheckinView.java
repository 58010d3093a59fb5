package com.zenmebex.android.widget;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenmebex.android.R;
import com.zenmebex.android.activities.VisitorIdentificationActivity;
import com.zenmebex.android.data.Identification;
import com.zenmebex.android.data.configuration.ColorMap;

/**
 * A check-in button for a visitor not yet identified, else who is checked in. The home screen
 * rebuilds its panels on resume, so returning from the identification shows the name.
 */
public class PanelCheckinView extends PanelView {

    public PanelCheckinView(Context context, PhonePanel panel, ViewGroup parent, ColorMap colors) {
        super(context, panel, colors);
        Identification identification = activity().getGDApplication().getIdentification();
        if (identification.isAuthenticated()) {
            String text = context.getString(R.string.home_checked_in, identification.getName().trim());
            add(parent, text(text, ColorMap.TextColor.SECONDARY), true);
        } else {
            LinearLayout row = row();
            row.addView(button(context.getString(R.string.home_checkin),
                    view -> context.startActivity(new Intent(context, VisitorIdentificationActivity.class))));
            add(parent, row, true);
        }
    }
}
