package cz.taldeno.locusaddon;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies the file named by the "uri" string extra into the databases folder, shows progress while
 * copying, then closes.
 */
public class Activity_ImportDB extends Activity_Base {
    public static String TAG = "GG4L.Activity_ImportDB";

    Context context;
    Uri uri;
    File inputFile;
    File outputFile;
    Long fileLength;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_importdb);

        // get context
        context = this;

        // get data from intent
        Intent intent = getIntent();
        // The "uri" extra must be present, because Uri.parse throws a NullPointerException for
        // null.
        uri = Uri.parse(intent.getStringExtra("uri"));
        String uriPath = uri.toString();

        // create file instance from parsed URI
        File dbFile = new File(uriPath);

        // get filename (and file size for content URIs)
        String fileName = null;
        if (uriPath.startsWith("content://")) {
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    fileLength = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
                }
            }
        } else if (uriPath.startsWith("file://")) {
            fileName = dbFile.getName();
            fileLength = new File(uri.getPath()).length();
        }

        // set input file
        inputFile = new File(uriPath);

        // check if filename is NULL (document cannot be opened)
        if(fileName == null)
            return;

        // keep only the last name segment so the file lands in the databases folder
        fileName = new File(fileName).getName();
        // An empty name, "." or ".." would point at the folder itself, so the copy is abandoned
        // and the activity stays open without starting ImportFiles.
        if (fileName.isEmpty() || fileName.equals(".") || fileName.equals(".."))
            return;

        // get output file
        if(!Settings.customDatabasesPath) {
            // By default the target is the app-specific external folder
            // Variables.folder_databases; otherwise it is the user-chosen Settings.path_databases.
            outputFile = new File(context.getExternalFilesDir(Variables.folder_databases).getPath(), fileName);
        }
        else
            outputFile = new File(Settings.path_databases, fileName);

        // delete target file if exists
        if (outputFile.exists()) {
            // An existing file with the same name is replaced.
            outputFile.delete();
        }

        // start copying the *.db3 file
        ((TextView) findViewById(R.id.TV_Action)).setText(R.string.preparingCopying);
        ((TextView) findViewById(R.id.TV_Progress)).setText(">>");
        // Kept in Variables so that onPause and onDestroy can cancel it.
        Variables.importFiles = new ImportFiles();
        Variables.importFiles.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // null when onCreate started no copy
        if (Variables.importFiles != null) Variables.importFiles.cancel(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Variables.importFiles != null) Variables.importFiles.cancel(true);
    }

    public class ImportFiles extends AsyncTask<String, String, String> {
        TextView TV_Action;
        TextView TV_Progress;

        @Override
        protected void onPreExecute() {
            TV_Action = findViewById(R.id.TV_Action);
            TV_Progress = findViewById(R.id.TV_Progress);
        }

        protected String doInBackground(String... aurl) {
            try {
                // Size is shown in whole MB as fileLength / 1024 / 1000; for example, 52,428,800
                // bytes gives 51200 / 1000 = 51.
                publishProgress(getString(R.string.downloadInProgress), "? / " + fileLength / 1024 / 1000 + " MB");
                long total = 0;
                int count;
                InputStream input = context.getContentResolver().openInputStream(uri);
                FileOutputStream output = new FileOutputStream(outputFile);

                // Each read may return fewer than 1,024,000 bytes, so only count bytes are
                // written and counted.
                byte data[] = new byte[1024000];
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                    publishProgress(getString(R.string.copyingInProgress), total / 1024 / 1000 + " / " + fileLength / 1024 / 1000 + " MB");
                }
                input.close();
                output.close();

            } catch (IOException e) {
                cancel(true);
                // a toast is made on the UI thread only
                runOnUiThread(() -> Utilities.showErrorToast(context, getString(R.string.importFailed)));
                e.printStackTrace();
            }

            return null;
        }

        /**
         * AsyncTask skips this after cancel(), so an IOException, which cancels the task, gets no
         * success toast and does not finish the activity.
         */
        protected void onPostExecute(String unused) {
            Utilities.showSuccessToast(context, getString(R.string.importWasSuccessful));
            finish();
        }

        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * This method will be invoked on UiThread when invoke | publishProgress(Progress...) is called.
         */
        protected void onProgressUpdate(String... progress) {
            TV_Action.setText(progress[0]);
            TV_Progress.setText(progress[1]);
        }
    }

    public interface Listener {
        void process(double progress);
    }

}
