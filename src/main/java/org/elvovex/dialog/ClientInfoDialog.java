/*
 * Looks up a trade point by code in the hosting activity's database and shows its info column as
 * HTML inside the inflated client_info layout. If no row matches, no dialog appears and the cursor
 * is simply closed.
 */
package org.elvovex.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.elvovex.R;
import org.elvovex.activity.AbsListActivity;
import org.elvovex.db.QueryHelper;

public class ClientInfoDialog {
    private final LayoutInflater layoutInflater;
    private final AbsListActivity  parentActivity;

    public ClientInfoDialog(AbsListActivity activity) {
        parentActivity = activity;
        layoutInflater = LayoutInflater.from(activity);
    }

    public void show(String cID) {
        View viewContent = layoutInflater.inflate( R.layout.client_info, null );

        // The code is passed as a bound selection argument instead of being written into the
        // clause.
        String where = "code = ?";
        Cursor cr = parentActivity.getDatabase().query("tradepoints", null,
                where, new String[]{String.valueOf(cID)}, null, null, null);
        // Only the first matching row is read.
        if ( cr.moveToFirst() ) {
            String info = QueryHelper.fieldByNameString(cr, "info");
            // A null or empty info leaves the TextView as the layout defines it, and the dialog
            // still shows.
            if (info != null && info.length() > 0) {
                TextView tvInfo = (TextView) viewContent.findViewById(R.id.tvInfo);
                tvInfo.setText(Html.fromHtml(info));
            }

            AlertDialog dialog = new AlertDialog.Builder(parentActivity)
                    .setTitle(R.string.lb_cl_info)
                    .setView(viewContent)
                    .create();

            dialog.setCanceledOnTouchOutside(true);
            // The OK button only dismisses; tapping outside the dialog also cancels it.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, parentActivity
                    .getText(android.R.string.ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }

                    });

            dialog.show();
        }
        // Runs on both paths, after showing the dialog or when no row matched.
        cr.close();

    }
}
