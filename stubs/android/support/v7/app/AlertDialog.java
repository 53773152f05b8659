// Stand-in for the support library's AlertDialog and its Builder (obfuscated `c` / `c.a`, not
// served): the letter-named builder calls the screens make, handed on to the framework's builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        /** Its argument is lost; it changes nothing. */
        public Builder a() {
            return this;
        }

        /** The view. */
        public Builder a(View view) {
            builder.setView(view);
            return this;
        }

        /** The message. */
        public Builder b(String message) {
            builder.setMessage(message);
            return this;
        }

        /** The positive button. */
        public Builder a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** The negative button. */
        public Builder b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public Builder a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog. */
        public android.app.AlertDialog b() {
            return builder.create();
        }
    }
}
