/*
 * Signs in to the forum of moduleId with the username and password typed into the form. Each tap
 * creates a SignInTask holding the trimmed field values. The task disables the button, calls the
 * forum manager's signIn, re-enables the button, and then either closes or shows the error.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;

import app.core.api.ApiResponse;
import app.core.common.BackgroundTask;
import app.core.util.ErrorLogger;
import mel.mitsapp.png.news.feeds.ky.R;

/**
 * Signs the user in to the forum of ARG_MODULE_ID: on success the forum site keeps the session and
 * the activity closes; on failure it shows the server's message.
 */
public class ForumSignInActivity extends AppCompatActivity {

    public long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", -1);
        // The credentials are read when the button is tapped, so each attempt uses whatever the
        // fields hold at that moment.
        findViewById(R.id.sign_in).setOnClickListener(v -> new SignInTask(text(R.id.username), text(R.id.password)).execute());
    }

    public String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    public class SignInTask extends BackgroundTask<Void, Void, ApiResponse.Result<Boolean>> {
        public String username;
        public String password;

        public SignInTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        public void onPreExecute() {
            // Prevents a second sign-in from starting while this one runs, and onPostExecute turns
            // the button back on.
            findViewById(R.id.sign_in).setEnabled(false);
        }

        @Override
        public ApiResponse.Result<Boolean> doInBackground(Void... params) {
            try {
                return ((ApplicationContext) getApplicationContext()).forumManager.signIn(moduleId, username, password);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                // Null marks a thrown exception, and the standard error message is shown for it.
                return null;
            }
        }

        @Override
        public void onPostExecute(ApiResponse.Result<Boolean> result) {
            findViewById(R.id.sign_in).setEnabled(true);
            if (result != null && result.success) {
                // No result code is set here, so the caller gets Android's default RESULT_CANCELED
                // even after a successful sign-in.
                finish();
                return;
            }
            TextView error = findViewById(R.id.error);
            // Shows the server's message when it is non-empty, and the standard error text
            // otherwise.
            error.setText(result != null && result.message != null && result.message.length() > 0 ? result.message : getString(R.string.standard_error_message));
            error.setVisibility(View.VISIBLE);
        }
    }
}
