/*
 * Shows the saved accounts in a list and lets the user add, rename, remove or open them. onCreate
 * loads the shared UserAccountList, builds an ArrayAdapter over the list it returns, and wires up
 * the list and the add button. Each dialog changes the account data through accountList and then
 * calls notifyDataSetChanged, so the rows are rebuilt from it. A tap starts ZenrorelActivity with
 * the account's username and password as extras. A long press opens a control dialog that leads to
 * renaming or removal.
 */
package com.tordalia.mycloud;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The app's start: lists the saved accounts, adds, renames and removes them, and opens one in
 * ZenrorelActivity.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Log tag for the exceptions that the dialogs catch and only log.
     */
    private static final String tag = MainActivity.class.getSimpleName();

    /**
     * Shared account store loaded in onCreate; the dialogs change accounts only through it.
     */
    private UserAccountList accountList;
    /**
     * Built over the list from accountList, so after each change it is told with
     * notifyDataSetChanged before the rows show the change.
     */
    private ArrayAdapter<UserAccount> accountAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try {
            accountList = UserAccountList.getInstance(this);
        } catch (Exception e) {
            // A load failure ends the activity's creation with the data file's name in the
            // message, rather than showing an empty list.
            throw new RuntimeException("Loading " + Constants.AccountDataFileName + " failed", e);
        }

        // One row per account: its picture and description
        accountAdapter = new ArrayAdapter<UserAccount>(this, R.layout.layout_prompt_edit_account_row_cell, accountList.getAccountList()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each row is inflated afresh and filled from the account at that position: its
                // bitmap goes in the icon and its description in the label.
                View rowView = getLayoutInflater().inflate(R.layout.layout_prompt_edit_account_row_cell, parent, false);
                ((ImageView) rowView.findViewById(R.id.icon)).setImageBitmap(getItem(position).getImage());
                ((TextView) rowView.findViewById(R.id.label)).setText(getItem(position).getDescription());
                return rowView;
            }
        };
        ListView listView = (ListView) findViewById(R.id.accountList);
        listView.setAdapter(accountAdapter);

        // A tap opens the account's devices
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's positions follow the account list, so the tapped row yields its
                // own account.
                UserAccount account = accountAdapter.getItem(position);
                Intent i = new Intent(MainActivity.this, ZenrorelActivity.class);
                // The credentials reach the next screen only as these two string extras; the
                // account object itself is not passed.
                i.putExtra("username", account.getUsername());
                i.putExtra("password", account.getPassword());
                startActivity(i);
            }
        });

        // A long press offers to rename or remove the account
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showAccountControls(accountAdapter.getItem(position));
                // Returning true consumes the long press, so the tap handler does not also open
                // the account.
                return true;
            }
        });

        findViewById(R.id.addAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddAccountDialog();
            }
        });
    }

    // ---------------------------------------------------------
    // Dialogs

    private void showAddAccountDialog() {
        // Inflated without a parent because the dialog takes it as its view; the three fields are
        // read only when OK is pressed.
        final View promptsView = LayoutInflater.from(this).inflate(R.layout.layout_prompt_dialog_add_account, null);
        new AlertDialog.Builder(this)
                .setTitle("Add Account")
                .setView(promptsView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String username = ((EditText) promptsView.findViewById(R.id.username)).getText().toString();
                        String password = ((EditText) promptsView.findViewById(R.id.password)).getText().toString();
                        String description = ((EditText) promptsView.findViewById(R.id.description)).getText().toString();
                        try {
                            // A new account always gets the Zenrorel type; a failure is logged and
                            // the dialog still closes.
                            accountList.addAccount(new UserAccount(username, password, Constants.AccountTypeZenrorel, description, MainActivity.this));
                        } catch (Exception e) {
                            Log.e(tag, "addAccount() Exception ", e);
                        }
                        // Runs even after a failure, in which case it just redraws the unchanged
                        // list.
                        accountAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void showAccountControls(final UserAccount account) {
        // The same array feeds both the dialog's rows and the click handler, so the index which
        // picks the label shown at that row.
        final String[] controls = {Constants.ControlRenameAccount, Constants.ControlRemoveAccount};
        new AlertDialog.Builder(this)
                .setTitle(account.getDescription())
                .setAdapter(new ImageListAdapter(this, controls), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Any choice other than rename removes the account, with no confirmation
                        // step.
                        if (controls[which].equals(Constants.ControlRenameAccount)) {
                            showRenameDialog(account);
                        } else {
                            try {
                                accountList.removeAccount(account);
                            } catch (Exception e) {
                                Log.e(tag, "removeAccount() Exception ", e);
                            }
                            accountAdapter.notifyDataSetChanged();
                        }
                    }
                })
                .show();
    }

    private void showRenameDialog(final UserAccount account) {
        View promptsView = LayoutInflater.from(this).inflate(R.layout.layout_prompt_dialog_update_table_value, null);
        ((TextView) promptsView.findViewById(R.id.textView_datatype_hint)).setText("New description");
        final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
        // Starts from the current description, so the user edits it rather than retyping it.
        userInput.setText(account.getDescription());
        new AlertDialog.Builder(this)
                .setTitle(Constants.ControlRenameAccount)
                .setView(promptsView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // The text is passed as typed, empty included; errors are logged and
                            // the list is refreshed either way.
                            accountList.renameAccount(account, userInput.getText().toString());
                        } catch (Exception e) {
                            Log.e(tag, "renameAccount() Exception ", e);
                        }
                        accountAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
