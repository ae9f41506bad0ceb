/*
 * Drives MainActivity under Robolectric through its own widgets: the add button and dialog, the
 * long-press controls and the item tap. Each test starts from a fresh launcher. start can also be
 * called mid-test to check that changes survive a reload from user_accounts.json. rows turns the
 * list into "description/picture resource" strings, so one assertion covers both the label and the
 * image of every row.
 */
package com.tordalia.mycloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The launcher's account list: add, rename, remove and open, kept in user_accounts.json.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;

    @Before
    public void setUp() {
        start();
    }

    /** Starts the launcher as after a restart: UserAccountList loads user_accounts.json afresh. */
    void start() {
        // UserAccountList keeps a static instance; clearing it makes getInstance read the file
        // again, as after a restart.
        ReflectionHelpers.setStaticField(UserAccountList.class, "thisUserAccountList", null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    ListView list() {
        return activity.findViewById(R.id.accountList);
    }

    /** Each row as its description and the resource its picture was made from. */
    static List<String> rows(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        ListView list = activity.findViewById(R.id.accountList);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are built through the adapter's getView, so they are checked as the list would
            // draw them, even rows off screen.
            View row = list.getAdapter().getView(i, null, list);
            BitmapDrawable picture = (BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable();
            rows.add(((TextView) row.findViewById(R.id.label)).getText() + "/"
                    + activity.getResources().getResourceEntryName(shadowOf(picture.getBitmap()).getCreatedFromResId()));
        }
        return rows;
    }

    void addAccount(String username, String password, String description) {
        activity.findViewById(R.id.addAccount).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText(username);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        ((EditText) dialog.findViewById(R.id.description)).setText(description);
        // Pressing OK runs MainActivity's add handler; idling the main looper then lets any toast
        // or redraw it posted take place.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the row and picks the control at that index of the dialog. */
    void control(int row, int control) {
        // The listener is called directly, with the row as both position and id, instead of
        // simulating a real long press.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, row, row);
        // Index 0 is rename and 1 is remove, in the order of MainActivity's controls array.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(control);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addedAccountsAreListedAndKeptAfterARestart() {
        addAccount("alice", "secret", "Home");
        addAccount("bob", "pw", "Büro ☀");
        assertEquals(Arrays.asList("Home/cloud_zenrorel", "Büro ☀/cloud_zenrorel"), rows(activity));

        // A restart reloads the accounts, so matching rows show they were written to the file.
        start();
        assertEquals(Arrays.asList("Home/cloud_zenrorel", "Büro ☀/cloud_zenrorel"), rows(activity));
    }

    @Test
    public void theSameUsernameAgainIsRefused() {
        addAccount("alice", "secret", "Home");
        addAccount("alice", "other", "Again");

        // The second add reuses an existing username, so only the first account remains and the
        // latest toast gives the reason.
        assertEquals("Account Already Exist", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Home/cloud_zenrorel"), rows(activity));
    }

    @Test
    public void renameAsksForTheNewDescription() {
        addAccount("alice", "secret", "Home");
        control(0, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText("Cabin");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        start();
        // Checked after a restart, so the new description is known to be saved and not only shown.
        assertEquals(Arrays.asList("Cabin/cloud_zenrorel"), rows(activity));
    }

    @Test
    public void removeDropsTheAccount() {
        addAccount("alice", "secret", "Home");
        addAccount("bob", "pw", "Office");
        // Row 0 is alice, the first added, so only bob's Office row is left.
        control(0, 1);
        assertEquals(Arrays.asList("Office/cloud_zenrorel"), rows(activity));

        start();
        assertEquals(Arrays.asList("Office/cloud_zenrorel"), rows(activity));
    }

    @Test
    public void aTapOpensTheAccountsDevices() {
        addAccount("alice", "secret", "Home");
        addAccount("bob", "pw", "Office");
        // Position 1 is bob, the second account added, so his credentials must be the extras of
        // the started intent.
        list().performItemClick(null, 1, 1);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ZenrorelActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("bob", started.getStringExtra("username"));
        assertEquals("pw", started.getStringExtra("password"));
    }
}
