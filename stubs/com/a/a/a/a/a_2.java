// Stand-in for a file chooser dialog library that the app knows only by these short names;
// the library itself is not available, so this is a small working version of it.
package com.a.a.a.a;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Dialog that lets the user browse folders and pick a file or a folder. */
public class a_2 {

    /** Told what was picked. */
    public interface a_3 {
        void a(String path, File pathFile);
    }

    private Context context;
    private File current;
    private int titleRes;
    private int okRes;
    private int cancelRes;
    private a_3 listener;
    private boolean dirOnly;
    private boolean allowHidden;
    private final List<File> files = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private AlertDialog dialog;

    public a_2() {
    }

    /** Sets the context to build the dialog with. */
    public a_2 U(Context context) {
        this.context = context;
        return this;
    }

    /** Sets the folder where browsing starts. */
    public a_2 aH(String startPath) {
        current = new File(startPath).getAbsoluteFile();
        return this;
    }

    /** Sets the string resources for the title and the two buttons. */
    public a_2 n(int titleRes, int okRes, int cancelRes) {
        this.titleRes = titleRes;
        this.okRes = okRes;
        this.cancelRes = cancelRes;
        return this;
    }

    /** Sets who is told what was picked. */
    public a_2 a(a_3 listener) {
        this.listener = listener;
        return this;
    }

    /** Sets whether a folder is picked instead of a file, and whether hidden entries are listed. */
    public a_2 a(boolean dirOnly, boolean allowHidden) {
        this.dirOnly = dirOnly;
        this.allowHidden = allowHidden;
        return this;
    }

    /** Builds the dialog. */
    public a_2 pe() {
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            File file = files.get(position);
            if (file.isDirectory()) {
                load(file);
            } else {
                listener.a(file.getAbsolutePath(), file);
                dialog.dismiss();
            }
        });
        load(current);
        dialog = new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setView(list)
                .setPositiveButton(okRes, (d, which) -> {
                    if (dirOnly) {
                        listener.a(current.getAbsolutePath(), current);
                    }
                })
                .setNegativeButton(cancelRes, null)
                .create();
        return this;
    }

    /** Shows the dialog. */
    public void pf() {
        dialog.show();
    }

    /** Lists the given folder: "..", then its sub-folders, then (unless dirOnly) its files. */
    private void load(File dir) {
        current = dir;
        files.clear();
        adapter.clear();
        if (dir.getParentFile() != null) {
            add("..", dir.getParentFile());
        }
        File[] children = dir.listFiles();
        if (children == null) {
            children = new File[0];
        }
        Arrays.sort(children);
        for (File f : children) {
            if (f.isDirectory()) {
                add(f.getName() + "/", f);
            }
        }
        for (File f : children) {
            if (!dirOnly && !f.isDirectory()) {
                add(f.getName(), f);
            }
        }
    }

    private void add(String name, File file) {
        if (allowHidden || !file.getName().startsWith(".") || name.equals("..")) {
            files.add(file);
            adapter.add(name);
        }
    }
}
