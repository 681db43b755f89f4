/*
 * Sends a new forum conversation for moduleId and reports back to the calling screen. Each tap on
 * send starts a fresh SendTask. Its onPreExecute copies the form into the task's fields and
 * disables the button. doInBackground hands those fields to the forum manager. onPostExecute
 * re-enables the button, then either finishes with a result code or shows an error.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

import app.core.api.ApiResponse;
import app.core.common.BackgroundTask;
import app.core.util.ErrorLogger;
import mel.mitsapp.png.news.feeds.ky.R;

/**
 * Writes a new conversation (recipients, subject, message) in the forum of ARG_MODULE_ID; when the
 * server has stored it, returns RESULT_FIRST_USER to the activity that started it.
 */
public class ForumNewConversationActivity extends AppCompatActivity {

    public long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_new_conversation);
        // Falls back to -1 when the starting intent carries no module id.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", -1);
        findViewById(R.id.send).setOnClickListener(v -> new SendTask().execute());
    }

    public String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    /**
     * Holds one send's input, read once from the views so that doInBackground never touches them.
     */
    public class SendTask extends BackgroundTask<Void, Void, ApiResponse.Result<String>> {
        public List<String> recipients = new ArrayList<>();
        public String subject;
        public String body;

        @Override
        public void onPreExecute() {
            // Splits on commas, trims each name and drops blank ones: "ann, ,bob " gives [ann,
            // bob].
            for (String name : text(R.id.recipients).split(",")) {
                if (name.trim().length() > 0) {
                    recipients.add(name.trim());
                }
            }
            subject = text(R.id.subject);
            body = text(R.id.body);
            // Stays disabled until onPostExecute, so repeated taps cannot start a second send
            // while one is running.
            findViewById(R.id.send).setEnabled(false);
        }

        @Override
        public ApiResponse.Result<String> doInBackground(Void... params) {
            try {
                return ((ApplicationContext) getApplicationContext()).forumManager.newConversation(moduleId, recipients, subject, body);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                // A null result stands for a thrown exception, and onPostExecute then shows the
                // standard error message.
                return null;
            }
        }

        @Override
        public void onPostExecute(ApiResponse.Result<String> result) {
            findViewById(R.id.send).setEnabled(true);
            if (result != null && result.success) {
                setResult(RESULT_FIRST_USER);
                finish();
                return;
            }
            TextView error = findViewById(R.id.error);
            // Uses the server's message only when it is present and non-empty, and the app's
            // standard error text otherwise.
            error.setText(result != null && result.message != null && result.message.length() > 0 ? result.message : getString(R.string.standard_error_message));
            error.setVisibility(View.VISIBLE);
        }
    }
}
