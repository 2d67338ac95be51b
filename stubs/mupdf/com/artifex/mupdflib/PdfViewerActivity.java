// Stand-in for MuPDF's viewer activity (com.artifex.mupdflib, a library module not published anywhere).
// Written from the app's caller (ActivityUnits.openPdfFile).
package com.artifex.mupdflib;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the PDF file it is started with (the intent's data is the file's path) and shows the
 * file's name; it renders no pages. Extra "title" names the screen. A file that can't be read or
 * is no PDF is reported on screen and the result is RESULT_CANCELED.
 */
public class PdfViewerActivity extends Activity {

    private static final byte[] PDF_MAGIC = {'%', 'P', 'D', 'F', '-'};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        File file = data == null || data.getPath() == null ? null : new File(data.getPath());

        String title = getIntent().getStringExtra("title");
        setTitle(TextUtils.isEmpty(title) && file != null ? file.getName() : title);

        TextView view = new TextView(this);
        if (file == null) {
            view.setText("No file");
            setResult(RESULT_CANCELED);
        } else if (!isPdf(file)) {
            view.setText(file.getName() + ": can't be opened as PDF");
            setResult(RESULT_CANCELED);
        } else {
            view.setText(file.getName());
            setResult(RESULT_OK);
        }
        setContentView(view);
    }

    private static boolean isPdf(File file) {
        byte[] head = new byte[PDF_MAGIC.length];
        try {
            InputStream in = new FileInputStream(file);
            try {
                int read = 0;
                while (read < head.length) {
                    int n = in.read(head, read, head.length - read);
                    if (n < 0) {
                        return false;
                    }
                    read += n;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
        for (int i = 0; i < head.length; i++) {
            if (head[i] != PDF_MAGIC[i]) {
                return false;
            }
        }
        return true;
    }
}
