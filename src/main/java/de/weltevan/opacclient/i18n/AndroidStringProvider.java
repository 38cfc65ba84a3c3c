package de.weltevan.opacclient.i18n;

import android.content.Context;

import de.weltevan.opacclient.OpacClient;

/**
 * StringProvider of the app: a key is the name of a string resource.
 */
public class AndroidStringProvider implements StringProvider {

    @Override
    public String getString(String key) {
        Context context = OpacClient.getInstance();
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        // getIdentifier returns 0 when no such resource exists; the key itself is shown then.
        return id == 0 ? key : context.getString(id);
    }
}
