/*
 * A checkbox preference that, after the standard binding, switches its title view to multi-line so
 * long titles wrap; the four constructors only pass their arguments to the superclass.
 */
package com.dralano.manshawi.jezaam;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A checkbox preference whose title may take up more than one line on long titles.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The title change below comes after the standard binding, so it is applied to the view as
        // that binding left it.
        super.onBindViewHolder(holder);

        // Make title text wrap
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // The null check skips the change when the bound layout has no view with the platform
        // title id.
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
