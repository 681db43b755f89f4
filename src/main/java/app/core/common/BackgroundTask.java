package app.core.common;

import android.os.AsyncTask;

/**
 * A task whose doInBackground runs off the main thread and whose onPreExecute and onPostExecute
 * run on it. Status (PENDING, RUNNING, FINISHED) and execute come from AsyncTask.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
