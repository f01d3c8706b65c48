// Stand-in for androidx.appcompat.app.AlertDialog (androidx is not served here): its Builder is the framework one.
package androidx.appcompat.app;

import android.content.Context;

public class AlertDialog {
    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
