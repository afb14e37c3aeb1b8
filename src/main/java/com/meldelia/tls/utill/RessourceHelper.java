/*
 * Reads string resources by id through a stored context; an unknown id throws.
 */
package com.meldelia.tls.utill;

import android.content.Context;

public class RessourceHelper {
    private Context context;

    public RessourceHelper(Context context)
    {
        this.context = context;
    }
    public String get(int name) { return context.getResources().getString(name); }
}
