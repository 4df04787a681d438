/*
 * Capacitor plugin that copies a bundled PDF asset into the app cache and opens it in an external
 * PDF viewer. showPDF checks and normalises the requested name, stores it in the shared fileName
 * field, keeps a weak reference to the context, and starts CopyFileAsyncTask. The task reads that
 * name and context in the background, writes cache/tos.pdf, then in onPostExecute shares the file
 * through a FileProvider URI with an ACTION_VIEW intent. The plugin call resolves as soon as the
 * task starts, so copy and viewer failures are only logged and never reach the web side.
 */
package com.siemens;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

@NativePlugin(requestCodes = {1223})
public class OpenPDFService extends Plugin {
    // Held weakly so a pending task does not keep the context alive; it is replaced on every
    // showPDF call.
    private WeakReference<Context> contextWeakReference;
    private static final String TAG ="OPENPDF";
    // Shared with the task, which reads it later on a background thread; a second showPDF before
    // that read replaces the name.
    private String fileName;

    @PluginMethod()
    public void showPDF(PluginCall call) {
        fileName = call.getString("filename");
        if (fileName == null) {
            call.error("no filename provided");
            return;
        }
        contextWeakReference = new WeakReference<>(getContext());
        final String extension = "pdf";
        // The test is for "pdf" without a dot: "terms" becomes "terms.pdf", but "termspdf" is left
        // as it is.
        if (fileName.endsWith(extension)) {
            //file extension already ok
        } else {
            //add file extension
            fileName += "." + extension;
        }
        execute();

        // Resolves right away, before the copy runs or the viewer opens.
        call.success();
    }

    // Starts the copy only if the context is still reachable; otherwise nothing happens and no
    // error is reported.
    public void execute() {
        Context context = contextWeakReference.get();
        if (context != null) {
            new CopyFileAsyncTask().execute();
        }
    }

    private class CopyFileAsyncTask extends AsyncTask<Void, Void, File> {
        final File fileRoot;
        final String appDirectoryName = "com.siemens.accessmobile";

        private
        CopyFileAsyncTask() {
            this.fileRoot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), appDirectoryName);
        }

        @Override
        protected File doInBackground(Void... voids) {
            final Context context = contextWeakReference.get();
            AssetManager assetManager = context.getAssets();
            File file = new File(context.getCacheDir(),  "/tos.pdf");
            InputStream input = null;
            OutputStream output = null;

            try {
                file.mkdirs();
                // Any earlier copy is removed and an empty file created, so every request
                // overwrites the same cache file.
                if(file.exists()){
                    file.delete();
                }
                file.createNewFile();
                // The first character of the name is dropped: "/docs/manual.pdf" opens the asset
                // "docs/manual.pdf".
                input = assetManager.open(fileName.substring(1));
                output = new FileOutputStream(file);
                copyFile(input, output);
                input.close();

                output.flush();
                output.close();

                return file;
            }
            catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            finally {
                // Closes what a failed copy left open; closing again after success does nothing.
                try {
                    if (input != null) input.close();
                    if (output != null) output.close();
                }
                catch (IOException ignored) {
                }
            }
            // On failure the task returns null; FileProvider then fails inside onPostExecute's try
            // block, and that failure is only logged.
            return null;
        }

        private void copyFile(InputStream in, OutputStream out) throws IOException {
            // Copies in 1024-byte chunks until read returns -1, writing only the bytes actually
            // read: a 2500-byte asset is written as 1024, 1024 and 452.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            final Context context = contextWeakReference.get();
            try {
                // The authority is the package name plus ".provider" and must match the
                // FileProvider the app declares, or getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(context,
                        context.getApplicationContext().getPackageName() + ".provider", file);
                Intent target = new Intent(Intent.ACTION_VIEW);
                target.setDataAndType(uri, "application/pdf");
                // Grants the viewer read access to this one URI; without it the viewer could not
                // read a file in the app's private cache.
                target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(target);
            }
            catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }

    }
}
