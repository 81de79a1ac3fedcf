/*
 * Lists the video files in the save directory and opens the tapped one in a player. onCreate reads
 * the directory from the shared preferences, keeps the plain files whose names pass
 * MainActivity.isVideoUrl, and sorts them. It then builds a RecyclerView in code, with an inline
 * adapter that reads the same list. The list is filled only once, before the adapter is attached,
 * and never changes afterwards, so the adapter never has to be notified of changes.
 */
package com.galdarix.mp4videodownloader;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import utils.FileFilters;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * My videos: the video files in the save directory (pref_dir); a tap opens one.
 */
public class recyclerview extends AppCompatActivity {
    /**
     * Shared by onCreate, which fills it, and the adapter, which reads it by position; it holds no
     * directories and no files that fail the name check.
     */
    final ArrayList<File> videos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The save directory is the only input; the screen does not check whether it exists.
        String dir = getSharedPreferences(getString(R.string.pref_appname), Context.MODE_PRIVATE)
                .getString(getString(R.string.pref_dir), "");
        File[] files = new File(dir).listFiles();
        // listFiles returns null when the path is missing, is not a directory or cannot be read,
        // and the screen then shows an empty list.
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && MainActivity.isVideoUrl(file.getName())) {
                    videos.add(file);
                }
            }
        }
        // File compares by path name, and all entries share one directory, so rows are ordered by
        // file name, with upper and lower case handled as the platform compares them.
        Collections.sort(videos);

        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                row.setPadding(32, 32, 32, 32);
                // ViewHolder is abstract, so an empty anonymous subclass wraps the plain TextView
                // row.
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final File file = videos.get(position);
                ((TextView) holder.itemView).setText(file.getName());
                // Rows are recycled, so every bind installs a new listener for the file now at
                // this position; keeping the old listener would open the wrong file.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FileFilters.openFile(file.getPath(), recyclerview.this);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return videos.size();
            }
        });
        setContentView(list);
    }
}
