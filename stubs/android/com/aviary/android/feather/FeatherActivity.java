// Stand-in for the Aviary photo editor's FeatherActivity, which can't be had here; written from
// the app's calls (ImageEditActivity, CameraActivity). No editing and no layout: it copies the
// picture (intent data) unchanged to MediaStore.EXTRA_OUTPUT and returns RESULT_OK with
// "bitmap-changed" false, or RESULT_CANCELED when that fails.
package com.aviary.android.feather;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FeatherActivity extends Activity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Uri input = getIntent().getData();
            Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            copy(new File(input.getPath()), new File(output.getPath()));
            setResult(RESULT_OK, new Intent().putExtra("bitmap-changed", false));
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private static void copy(File from, File to) throws IOException {
        if (!from.isFile()) {
            throw new IOException("no picture at " + from);
        }
        if (from.getCanonicalPath().equals(to.getCanonicalPath())) {
            return;
        }
        File dir = to.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
