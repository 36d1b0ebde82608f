/*
 * Builds the server settings screen from its XML resource and gives each text field a suitable
 * keyboard when its edit dialog opens. Address gets a URI text keyboard, port and username get the
 * phone keypad, and password gets masked text. Each listener runs whenever the dialog binds its
 * EditText, so these settings are applied every time the dialog opens.
 */
package com.evvevo.app.iPCS;

import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

public class ServerSettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Log.d("ServerSettingsFragment", "onCreatePreferences - rootKey:"+rootKey);
        setPreferencesFromResource(R.xml.server_preferences, rootKey);

        EditTextPreference serverAddress = getPreferenceManager().findPreference("serverAddress");
        serverAddress.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
            @Override
            public void onBindEditText(EditText editText) {
                // A URI keyboard variant, which offers characters such as '/' and '.' for the
                // address.
                editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);
            }
        });

        EditTextPreference serverPort = getPreferenceManager().findPreference("serverPort");
        serverPort.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
            @Override
            public void onBindEditText(EditText editText) {
                // The phone keypad limits typing to digits and dial characters, which is enough
                // for a port number.
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
            }
        });

        EditTextPreference username = getPreferenceManager().findPreference("username");
        username.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
            @Override
            public void onBindEditText(EditText editText) {
                // The username is typed on the phone keypad as well.
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
            }
        });

        EditTextPreference password = getPreferenceManager().findPreference("password");
        password.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
            @Override
            public void onBindEditText(EditText editText) {
                // The input type and the transformation method both mask the password. Selecting
                // all means new typing replaces the stored value instead of adding to it.
                editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                editText.selectAll();
            }
        });
    }
}
