package com.tordalia.mycloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zenrorel.android.service.HttpService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, its host here (not a test; see the README). As the host it puts
 * the saved accounts file (-Daccounts, by default stubs/user_accounts.json) into the app's storage,
 * registers HttpService for binding, starts the launcher and the activity that a tap on the first
 * account asks for, and prints what each screen shows. With -Dset=<channel>=<value> it also enters
 * that value for the channel, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class MyCloudStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Files.copy(Paths.get(System.getProperty("accounts", "stubs/user_accounts.json")),
                app.getFilesDir().toPath().resolve(Constants.AccountDataFileName), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HttpService.class),
                Robolectric.setupService(HttpService.class).onBind(null));

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== Accounts (description/picture)\n" + String.join("\n", MainActivityTest.rows(launcher)));
        ListView accounts = launcher.findViewById(R.id.accountList);
        if (accounts.getCount() == 0) {
            return;
        }
        accounts.performItemClick(null, 0, 0);
        ZenrorelActivity devices = Robolectric.buildActivity(ZenrorelActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        ZenrorelActivityTest.idle(devices);
        printTable(devices);

        String set = System.getProperty("set");
        TableLayout table = devices.findViewById(R.id.myTable);
        for (int i = 0; set != null && i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            if (row.getChildCount() == 2 && set.startsWith(((TextView) row.getChildAt(0)).getText() + "=")) {
                String value = set.substring(set.indexOf('=') + 1);
                row.getChildAt(1).performClick();
                AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
                EditText input = dialog.findViewById(R.id.editTextDialogUserInput);
                if (input != null) {
                    input.setText(value);
                } else {
                    ((Switch) dialog.findViewById(R.id.switchBtn)).setChecked(!value.equals("0"));
                }
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                ZenrorelActivityTest.idle(devices);
                printTable(devices);
                return;
            }
        }
    }

    private static void printTable(ZenrorelActivity devices) {
        System.out.println("== Devices (text/background), last toast: " + ShadowToast.getTextOfLatestToast() + "\n"
                + String.join("\n", ZenrorelActivityTest.rows(devices)));
    }
}
