/*
 * Lets the user save a video whose address comes in the fragment arguments, either as a direct
 * file ("v") or as a playlist ("m"). A direct file is queued with the system DownloadManager, and
 * the dialog then closes. A playlist is handled by a background task. It reads the listing,
 * resolves each entry against the playlist address, and appends every segment in turn to the
 * single file at outputPath. The task reports percent progress to the bar; on success it shows the
 * done row, whose open, share and delete buttons all act on outputPath. The save folder is read
 * from shared preferences, and a default folder is written there when none is stored.
 */
package com.galdarix.mp4videodownloader;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import utils.FileFilters;
import utils.ShareHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class DownloadDialogFragment extends DialogFragment {
    /**
     * View references bound from the dialog layout in onCreateView; the click handlers and the
     * background task use these fields.
     */
    EditText fileNameInput;
    Button cancelButton;
    Button downloadButton;
    Button deleteButton;
    Button shareButton;
    Button stopButton;
    Button openButton;
    LinearLayout progressLayout;
    LinearLayout doneLayout;
    Button streamButton;
    ProgressBar progressBar;
    TextView progressText;
    /**
     * Replaced in onCreateView by whatever argument "v" holds, so its value depends on how the
     * fragment was created.
     */
    String videoUrl = "";
    /**
     * Playlist address from argument "m"; it is also the base against which relative segment lines
     * are resolved.
     */
    String mediaUrl = "";
    /**
     * Folder last returned by getSaveDirectory.
     */
    String saveDir = "";
    /**
     * Running playlist task, kept so stop can cancel it; it is null before any playlist download
     * and after stop.
     */
    AsyncTask downloadTask;
    /**
     * File written by the playlist task and used by open, share, delete and stop; it stays empty
     * until startMediaDownload sets it, and startDownload never sets it.
     */
    String outputPath = "";
    /**
     * Loaded lazily by startDownload or getSaveDirectory, whichever runs first.
     */
    SharedPreferences prefs;
    /** Identifies the storage permission request in onRequestPermissionsResult. */
    final int requestCode = 1092;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.dialog, container, false);

        fileNameInput = view.findViewById(R.id.saveas);
        cancelButton = view.findViewById(R.id.cancel);
        downloadButton = view.findViewById(R.id.download);
        streamButton = view.findViewById(R.id.stream);
        stopButton = view.findViewById(R.id.m3u8stop);
        openButton = view.findViewById(R.id.open);
        deleteButton = view.findViewById(R.id.delete);
        shareButton = view.findViewById(R.id.share);
        progressLayout = view.findViewById(R.id.bar);
        doneLayout = view.findViewById(R.id.done);
        progressBar = view.findViewById(R.id.progressbar);
        progressText = view.findViewById(R.id.txtprogress);

        fileNameInput.setText(generateFileName());

        videoUrl = getArguments().getString("v");
        mediaUrl = getArguments().getString("m");

        // The task publishes whole percentages, so a maximum of 100 lets them be set directly.
        progressBar.setMax(100);
        progressBar.setProgress(0);

        // The dismiss does not return early, so the rest of the setup still runs on the closing
        // dialog.
        if (videoUrl == null && mediaUrl == null) {
            getDialog().dismiss();
        }

        // Streaming only ever uses videoUrl, so its button is hidden when a playlist address is
        // present.
        if (mediaUrl != null && !mediaUrl.isEmpty()) {
            streamButton.setVisibility(View.GONE);
        }

        // The interstitial is shown only when it has loaded and the shared count is exactly 5; the
        // count is reset to 0 first, so another show needs it to reach 5 again.
        if (MainActivity.interstitialAd.isLoaded() && MainActivity.adShowCount == 5) {
            MainActivity.adShowCount = 0;
            MainActivity.interstitialAd.show();
        }

        // cancel
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        // download
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On Android M and later, storage permission is checked at each tap. If it is
                // missing, only the request is made, and the user must tap again after granting. A
                // direct address takes precedence over a playlist when both are non-empty.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean hasPermission = (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED);
                    if (hasPermission) {
                        if (!videoUrl.isEmpty()) {
                            startDownload();
                        } else if (!mediaUrl.isEmpty()) {
                            startMediaDownload(downloadButton);
                        }
                    } else {
                        requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestCode);
                    }
                } else {
                    //start download
                    if (!videoUrl.isEmpty()) {
                        startDownload();
                    } else if (!mediaUrl.isEmpty()) {
                        startMediaDownload(downloadButton);
                    }
                }
            }
        });

        // stream
        streamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean hasPermission = (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED);
                    if (hasPermission) {
                        // Same permission gate as download, but it always streams the direct
                        // address.
                        FileFilters.streamVideo(videoUrl, getActivity());
                    } else {
                        requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestCode);
                    }
                } else {
                    //start streaming
                    FileFilters.streamVideo(videoUrl, getActivity());
                }
            }
        });

        // open
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileFilters.openFile(outputPath, getActivity());
            }
        });

        // share
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareHelper.shareFile(outputPath, getActivity());
            }
        });

        // delete
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes the playlist output only; with an empty outputPath the file does not
                // exist, so nothing happens.
                if (new File(outputPath).exists()) {
                    new File(outputPath).delete();
                }
            }
        });

        // stop
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels with interruption and clears the field, so a second tap does nothing to
                // the task. The download button hidden by startMediaDownload stays hidden.
                if (downloadTask != null) {
                    downloadTask.cancel(true);
                    downloadTask = null;
                }
                progressLayout.setVisibility(View.GONE);
                //delete file on canceled
                if (new File(outputPath).exists()) {
                    new File(outputPath).delete();
                }
            }
        });
        return view;
    }

    public static String getFileExtension(String url) {
        if (!url.isEmpty() && url.startsWith("http")) {
            if (url.contains("?")) {
                try {
                    String path = url.split("\\?")[0];
                    String fileName = path.substring(path.lastIndexOf("/") + 1);
                    return fileName.substring(fileName.lastIndexOf("."));
                } catch (Exception e) {
                    e.getMessage();
                    return "";
                }
            } else {
                try {
                    String fileName = url.substring(url.lastIndexOf("/") + 1);
                    return fileName.substring(fileName.lastIndexOf("."));
                } catch (Exception e) {
                    e.getMessage();
                    return "";
                }
            }
        } else {
            return "";
        }
    }

    /**
     * Builds a name from the current local time (pattern yyyyMMdd_HHmmss) followed directly by a
     * random number from 0 to 199999, with no separator. Two names made in the same second differ
     * unless the random numbers match.
     */
    public static String generateFileName() {
        Random generator = new Random();
        Date dt = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
        String dateTime = formatter.format(dt);
        int rndNum = generator.nextInt(200000);
        //compose string name
        return dateTime + rndNum;
    }

    void startDownload() {
        String fileName;
        if (fileNameInput.getText().toString().isEmpty()) {
            fileName = generateFileName();
        } else {
            // Dots become underscores, so the typed name cannot carry its own extension; the
            // extension always comes from the address. Example: "my.clip" becomes "my_clip", then
            // ".mp4" is appended.
            fileName = fileNameInput.getText().toString().replace(".", "_");
        }
        prefs = getActivity().getSharedPreferences(getResources().getString(R.string.pref_appname),
                Context.MODE_PRIVATE);

        //get path
        String dirPath;
        // A stored folder gets a separator appended. Otherwise the default folder under external
        // storage is built and saved, so later calls take the first branch.
        if (!prefs.getString(getResources().getString(R.string.pref_dir), "DEFAULT").equals("DEFAULT")) {
            dirPath = prefs.getString(getResources().getString(R.string.pref_dir), "DEFAULT") + File.separator;
        } else {
            dirPath = Environment.getExternalStorageDirectory() + File.separator + getResources().getString(R.string.foldername) + File.separator;
            SharedPreferences.Editor e = prefs.edit();
            e.putString(getResources().getString(R.string.pref_dir), dirPath);
            e.apply();
        }
        //define default directory
        if (!new File(dirPath).exists()) {
            // mkdir creates only the last folder level, so the parent must already exist.
            new File(dirPath).mkdir();
        }
        // Destination is the folder, the chosen name and the address's extension, which may be
        // empty.
        String firstPath = dirPath + File.separator + fileName + getFileExtension(videoUrl);
        // If the first request throws, it is retried once under a generated name, while the title
        // keeps the typed name. A second failure gives "failed download.", and the dialog is
        // dismissed in every case.
        try {
            //start download
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(videoUrl));
            request.setDestinationUri(Uri.fromFile(new File(firstPath)));
            request.allowScanningByMediaScanner();
            request.setVisibleInDownloadsUi(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setTitle(fileName + getFileExtension(videoUrl));
            DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
            Toast.makeText(getActivity(), "Download started ...", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            //start download
            try {
                String secondPath = dirPath + File.separator + generateFileName() + getFileExtension(videoUrl);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(videoUrl));
                request.setDestinationUri(Uri.fromFile(new File(secondPath)));
                request.allowScanningByMediaScanner();
                request.setVisibleInDownloadsUi(true);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setTitle(fileName + getFileExtension(videoUrl));
                DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                manager.enqueue(request);
                Toast.makeText(getActivity(), "Download started ...", Toast.LENGTH_LONG).show();
            } catch (Exception f) {
                Toast.makeText(getActivity(), "failed download.", Toast.LENGTH_LONG).show();
            }
        }
        // Runs whether queuing succeeded or failed; progress is then left to the DownloadManager
        // notification.
        getDialog().dismiss();
    }

    void startMediaDownload(Button downloadButton) {
        // Hiding the button keeps a second task from being started while one runs.
        downloadButton.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        // Playlist output always gets a generated name and .mp4, whatever was typed.
        outputPath = getSaveDirectory() + File.separator + generateFileName() + ".mp4";
        // params[0] is the playlist address and params[1] the HTTP method, which downloadMedia
        // upper-cases.
        downloadTask = new DownloadTask().execute(new String[]{mediaUrl, "get", ""});
    }

    /**
     * Unlike startDownload, it returns a stored folder without adding a separator. The default
     * folder ends with one and is created here only in the default branch.
     */
    String getSaveDirectory() {
        if (prefs == null) {
            prefs = getActivity().getSharedPreferences(getResources().getString(R.string.pref_appname),
                    Context.MODE_PRIVATE);
        }
        if (!prefs.getString(getResources().getString(R.string.pref_dir), "DEFAULT").equals("DEFAULT")) {
            saveDir = prefs.getString(getResources().getString(R.string.pref_dir), "DEFAULT");
        } else {
            saveDir = Environment.getExternalStorageDirectory() + File.separator + getResources().getString(R.string.foldername) + File.separator;
            //define default directory
            if (!new File(saveDir).exists()) {
                new File(saveDir).mkdir();
            }
            SharedPreferences.Editor e = prefs.edit();
            e.putString(getResources().getString(R.string.pref_dir), saveDir);
            e.apply();
        }
        return saveDir;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        try {
            // requestFeature must come before the dialog gets its content; a failure is swallowed
            // and the title bar simply stays.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.getMessage();
        }
        // Outside taps do not close the dialog, so a running playlist download keeps its progress
        // view.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            try {
                // Sized in onStart, once the window exists: full width, height set by content.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int resultCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(resultCode, permissions, grantResults);
        // Only the code sent by the download and stream buttons is handled. The result is just
        // reported in a toast and does not resume the action.
        switch (resultCode) {
            case requestCode:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), "The Application has been Granted Successful. you can try now.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), "The app was not allowed to write to your storage. Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }


    //download m3u8 ts media
    private class DownloadTask extends AsyncTask {
        // The task goes on after the dialog is dismissed, when getActivity() is null.
        final Context context = getActivity().getApplicationContext();

        @Override
        protected Object doInBackground(Object[] params) {
            // Arguments arrive as the String array passed to execute in startMediaDownload.
            return downloadMedia((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((String) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            showProgress((String[]) values);
        }

        /**
         * Fetches the playlist text, following one redirect, and keeps the lines
         * MainActivity.parseUrlLines returns. Each segment is downloaded fully into memory and
         * then appended to outputPath. It returns "done" or "".
         */
        protected String downloadMedia(String... params) {
            URL url;
            HttpURLConnection connection = null;
            StringBuilder responseOutput = new StringBuilder("");
            try {
                // Create connection
                url = new URL(params[0]);
                connection = (HttpURLConnection) url
                        .openConnection();
                // Upper-cased so the lowercase "get" passed in is a valid method name.
                connection.setRequestMethod(params[1].toUpperCase());
                connection.setReadTimeout(15000);
                connection.setConnectTimeout(15000);
                connection.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.109 Safari/537.36");
                connection.setUseCaches(false);
                int responseCode = connection.getResponseCode();
                boolean redirect = false;
                // Only a 301, 302 or 303 is followed, and only once; the follow-up is always a GET
                // with the same timeouts and agent. Any other non-200 code goes on to reading,
                // where getInputStream throws and "" is returned.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                            || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                            || responseCode == HttpURLConnection.HTTP_SEE_OTHER)
                        redirect = true;
                }
                if (redirect) {
                    // get redirect url from "location" header field
                    String newUrl = connection.getHeaderField("Location");
                    connection.disconnect();
                    connection = (HttpURLConnection) new URL(newUrl).openConnection();
                    connection.setRequestMethod("get".toUpperCase());
                    connection.setReadTimeout(15000);
                    connection.setConnectTimeout(15000);
                    connection.setRequestProperty("User-Agent",
                            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.109 Safari/537.36");
                    connection.setUseCaches(false);
                }
                // Get Response
                try {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    String line;
                    while ((line = rd.readLine()) != null) {
                        // Each line is kept with a newline so line boundaries survive for
                        // parseUrlLines.
                        responseOutput.append(line).append("\n");
                    }
                    rd.close();
                } catch (Exception e) {
                    return "";
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            } catch (IOException f) {
                return "";
            }
            //parse response for valid url lines
            ArrayList<String> urlLines = MainActivity.parseUrlLines(responseOutput.toString());

            //start downloading media url lines
            if (urlLines.size() > 0) {
                try {
                    int i = 0;
                    // Cancellation is checked before each segment, so stop ends the loop at the
                    // next segment boundary.
                    for (;i < urlLines.size() && !isCancelled(); ++i) {
                        try {
                            // Integer division: with 3 segments progress is 1, 34, 67.
                            publishProgress(new String[]{String.valueOf(100 * i / urlLines.size() + 1)});
                            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                            StrictMode.setThreadPolicy(policy);
                            //check if relative url
                            if (!urlLines.get(i).startsWith("http")) {
                                try {
                                    urlLines.set(i, new URL(new URL(mediaUrl), urlLines.get(i)).toString());
                                } catch (MalformedURLException e) {
                                    e.printStackTrace();
                                }
                            }
                            URL segmentUrl = new URL(urlLines.get(i));
                            // The whole segment is buffered before any write, so an interrupted
                            // read appends nothing partial.
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            byte[] byteChunk = new byte[1024]; // Or whatever size you want to read in at a time.
                            int n;

                            try (InputStream is = new BufferedInputStream(segmentUrl.openStream())) {
                                while ((n = is.read(byteChunk)) != -1) {
                                    baos.write(byteChunk, 0, n);
                                }
                            }
                            baos.close();
                            byte[] mediaBytes = baos.toByteArray();
                            // Stop deletes the file, so a segment that ends after it is not written.
                            if (isCancelled()) break;
                            //write bytes to media file
                            try (FileOutputStream outputStream = new FileOutputStream(new File(Uri.parse(outputPath).getPath()), true)) {
                                outputStream.write(mediaBytes);
                            }
                        } catch (IOException e) {
                            // One failed segment ends the whole download with "", leaving the
                            // earlier segments in the file.
                            e.printStackTrace();
                            return "";
                        }
                    }
                } catch (Exception e) {
                }
                // "done" is returned once every segment was written; a failed segment returns "".
                // After cancel(true) AsyncTask calls onCancelled rather than onPostExecute, so
                // handleResult does not run.
                return "done";
            }
            // An empty listing, or one with no address lines, counts as a failure.
            return "";
        }

        /**
         * On "done" it swaps progress for the done row and asks the media scanner to index the
         * file. The stored application context is used because the dialog may already be gone.
         * Toasts appear only while the fragment is visible, when getActivity still returns it.
         */
        protected void handleResult(String result) {
            super.onPostExecute(result);
            if (result.equals("done")) {
                progressLayout.setVisibility(View.GONE);
                doneLayout.setVisibility(View.VISIBLE);
                Uri outputUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    outputUri = FileFilters.contentUri(outputPath, context);
                } else {
                    outputUri = Uri.fromFile(new File(outputPath));
                }
                Intent in = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                in.setData(outputUri);
                context.sendBroadcast(in);
                if (DownloadDialogFragment.this.isVisible()) {
                    Toast.makeText(getActivity(), "Downloaded Successful.", Toast.LENGTH_LONG).show();
                }
            } else {
                if (DownloadDialogFragment.this.isVisible()) {
                    Toast.makeText(getActivity(), "failed download.", Toast.LENGTH_LONG).show();
                }
            }
        }

        protected void showProgress(String... values) {
            super.onProgressUpdate(values);
            // The percentage travels as a string and is parsed back to an int for the bar.
            progressBar.setProgress(Integer.valueOf(values[0]));
            progressText.setText("Downloading ... " + values[0] + "%");
        }
    }
}
