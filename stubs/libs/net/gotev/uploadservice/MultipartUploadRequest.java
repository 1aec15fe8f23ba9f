/*
 * Unlike the library, which runs uploads inside its own Android service, this stub ignores the
 * Context it is given and posts from a plain background thread. Nothing reports progress, success
 * or failure back to the caller; failures only reach the log.
 */
package net.gotev.uploadservice;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A small stand-in for android-upload-service's MultipartUploadRequest, written for this project:
 * only the members the app calls. startUpload posts the parameters and files as
 * multipart/form-data on a background thread, and tries again up to setMaxRetries times when the
 * post fails or the server answers other than 2xx.
 */
public class MultipartUploadRequest {
    private static final String TAG = "MultipartUploadRequest";
    private static final String NEWLINE = "\r\n";

    private final URL url;
    private final List<String[]> parameters = new ArrayList<>();
    private final List<String[]> files = new ArrayList<>();
    private int maxRetries;

    public MultipartUploadRequest(Context context, String serverUrl) throws MalformedURLException {
        url = new URL(serverUrl);
    }

    public MultipartUploadRequest addFileToUpload(String path, String parameterName) throws FileNotFoundException {
        if (!new File(path).isFile()) {
            throw new FileNotFoundException(path);
        }
        files.add(new String[] { parameterName, path });
        return this;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        parameters.add(new String[] { name, value });
        return this;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    /**
     * Nothing comes back from this call here, whereas the library's startUpload returns an id for
     * the upload.
     */
    public void startUpload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int attempt = 0; attempt <= maxRetries; attempt++) {
                    try {
                        int code = post();
                        if (code / 100 == 2) {
                            return;
                        }
                        Log.w(TAG, url + " answered " + code);
                    } catch (IOException e) {
                        Log.w(TAG, url + " failed", e);
                    }
                }
            }
        }).start();
    }

    private int post() throws IOException {
        String boundary = "-------" + UUID.randomUUID();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setChunkedStreamingMode(0);

            OutputStream out = connection.getOutputStream();
            for (String[] parameter : parameters) {
                write(out, "--" + boundary + NEWLINE
                        + "Content-Disposition: form-data; name=\"" + parameter[0] + "\"" + NEWLINE
                        + NEWLINE + parameter[1] + NEWLINE);
            }
            for (String[] file : files) {
                String fileName = new File(file[1]).getName();
                String type = URLConnection.guessContentTypeFromName(fileName);
                write(out, "--" + boundary + NEWLINE
                        + "Content-Disposition: form-data; name=\"" + file[0] + "\"; filename=\"" + fileName + "\"" + NEWLINE
                        + "Content-Type: " + (type != null ? type : "application/octet-stream") + NEWLINE
                        + NEWLINE);
                InputStream in = new FileInputStream(file[1]);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                }
                write(out, NEWLINE);
            }
            write(out, "--" + boundary + "--" + NEWLINE);
            out.close();

            int code = connection.getResponseCode();
            InputStream response = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (response != null) {
                while (response.read() != -1) {
                }
                response.close();
            }
            return code;
        } finally {
            connection.disconnect();
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
    }
}
