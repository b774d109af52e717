/*
 * Static helpers that build and show an AlertDialog with one, two or three buttons. Each button
 * forwards its click to a CustomDialogEvent supplied by the caller. The dialog is shown right
 * away, so the context must be able to host a dialog. Each event passed in is called directly, so
 * it must be non-null for its button to work.
 */
package com.ralvalix.apps.messageclient.postman;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

public class CustomDialog {

    public static void showDialogWithASingleButton(Context context, String title, String messageContent, String okText, final CustomDialogEvent customDialogClick){
        AlertDialog alertDialog = new AlertDialog.Builder(
                context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(messageContent);
        // Uses the single-argument button setter, which fills the dialog's first button slot.
        alertDialog.setButton( okText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                customDialogClick.click();
            }
        });
        alertDialog.show();
    }

    public static void showDialogWithTwoButtons(Context context, String title, String messageContent, String okText, String cancelText, final CustomDialogEvent customDialogButton1Click, final CustomDialogEvent customDialogButton2Click, Drawable icon){
        AlertDialog alertDialog = new AlertDialog.Builder(
                context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(messageContent);

        // A null icon sets resource id 0, which leaves the dialog without an icon.
        if(icon != null)
            alertDialog.setIcon(icon);
        else
            alertDialog.setIcon(0);

        alertDialog.setButton(okText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                customDialogButton1Click.click();
            }
        });

        // setButton2 fills the second button slot, pairing cancelText with the second event.
        alertDialog.setButton2( cancelText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                customDialogButton2Click.click();
            }
        });

        alertDialog.show();
    }

    public static void showDialogWithThreeButtons(Context context, String title, String messageContent, String okText, String cancelText, String closeText, final CustomDialogEvent customDialogButton1Click, final CustomDialogEvent customDialogButton2Click, final CustomDialogEvent customDialogButton3Click, Drawable icon){
        AlertDialog alertDialog = new AlertDialog.Builder(
                context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(messageContent);
        // Unlike the two-button version, a null icon here leaves the icon unchanged.
        if(icon != null)
            alertDialog.setIcon(icon);

        // Maps the three labels to explicit slots: ok to positive, cancel to neutral, close to
        // negative.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, okText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                customDialogButton1Click.click();
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, cancelText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                customDialogButton2Click.click();
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, closeText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                customDialogButton3Click.click();
            }
        });

        alertDialog.show();
    }

}
