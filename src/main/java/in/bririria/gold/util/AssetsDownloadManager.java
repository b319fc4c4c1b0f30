/*
 * Makes sure one asset file exists under the app's files directory and reports it to a listener.
 * The constructor creates the asset and temp directories. If the target file is already there, the
 * listener is called at once on the constructing thread. Otherwise a new thread downloads into the
 * temp directory and renames the file into place. It then posts success to the main thread, or the
 * error message after three failed attempts.
 */
package in.bririria.gold.util;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AssetsDownloadManager {

    private final Handler mainHandler;
    private Context context;
    private String assetsUrl;
    private DownloadCompleteListener downloadCompleteListener;
    private final String fileName;
    private int retriesLeft;

    public AssetsDownloadManager(Context context, String assetsUrlFileName, String assetsUrl, DownloadCompleteListener downloadCompleteListener) {
        // Three means three attempts in all: retriesLeft goes 3, 2, 1 to 0, and the error is
        // posted when the third attempt fails.
        this(context, assetsUrlFileName, assetsUrl, downloadCompleteListener, 3);
    }

    private AssetsDownloadManager(Context context, String assetsUrlFileName, String assetsUrl, DownloadCompleteListener downloadCompleteListener, int retriesLeft) {
        this.context = context;
        this.assetsUrl = assetsUrl;
        this.downloadCompleteListener = downloadCompleteListener;
        this.retriesLeft = retriesLeft;
        mainHandler = new Handler(context.getMainLooper());
        fileName = assetsUrlFileName;
        // The work starts from the constructor. When the file is cached, the listener runs before
        // the constructor returns, so it must be ready by then.
        createTargetZipFile();
    }

    private void createTargetZipFile() {
        final File cachePathResults = new File(context.getFilesDir(), Constants.CACHE_DIR_ASSETS);
        if (!cachePathResults.exists())
            cachePathResults.mkdirs();

        final File tempCachePath = new File(context.getFilesDir(), Constants.CACHE_DIR_ASSETS_TEMP);
        if (!tempCachePath.exists())
            tempCachePath.mkdirs();

        final File destinationFile = new File(cachePathResults + "/" + fileName);

        // Only existence is checked. Downloads land in the temp directory first, so the
        // destination name appears only after a finished download is renamed.
        if (!destinationFile.exists()) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    downloadFile(assetsUrl, tempCachePath, destinationFile, fileName);
                }
            };
            new Thread(r).start();
        } else {
            downloadCompleteListener.onDownloadComplete(destinationFile);
        }
    }

    private void downloadFile(String url, File pathDownloadTemp, File destinationFile, String fileName) {
        try {
            // The count drops before any I/O, so an attempt that fails at its first step still
            // counts.
            retriesLeft--;

            FileOutputStream outputStream = new FileOutputStream(pathDownloadTemp + "/" + fileName);

            URL assetUrl = new URL(url);

            HttpURLConnection connection = (HttpURLConnection) assetUrl.openConnection();
            connection.connect();
            int lengthOfFile = connection.getContentLength();

            // The stream comes from a second openStream call. The connection supplies only the
            // content length used as the buffer size (8192 when the server sends no length).
            InputStream in = new BufferedInputStream(assetUrl.openStream(), lengthOfFile > 0 ? lengthOfFile : 8192);

            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            // read returns -1 at end of stream, which ends the loop. Each pass copies at most 1024
            // bytes, whatever the larger stream buffer size.
            while ((bytesRead = in.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
            in.close();
            outputStream.flush();
            outputStream.close();

            File src = new File(pathDownloadTemp, fileName);

            // The boolean from renameTo is not checked; the listener is told about destinationFile
            // either way.
            src.renameTo(destinationFile);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    downloadCompleteListener.onDownloadComplete(destinationFile);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

            if (retriesLeft > 0) {
                // The retry runs at once as a nested call on the same background thread, with no
                // delay.
                downloadFile(url, pathDownloadTemp, destinationFile, fileName);
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        downloadCompleteListener.onDownloadError(e.getMessage());
                    }
                });
            }
        }
    }

    public interface DownloadCompleteListener {
        void onDownloadComplete(File downloadedFile);

        void onDownloadError(String message);
    }
}
