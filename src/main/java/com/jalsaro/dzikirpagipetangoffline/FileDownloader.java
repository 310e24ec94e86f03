package com.jalsaro.dzikirpagipetangoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over http(s) to the file TO_PATH, one download at a time, and answers with
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR broadcasts that carry FROM_URI and TO_PATH.
 * The body goes to a ".part" file that is renamed only when complete, so a failed, refused or
 * cancelled download leaves no file behind.
 */
public class FileDownloader extends IntentService
{
  private static final String ACTION_CANCEL = "com.example.dzikirpagipetangoffline.FileDownloader.action.CANCEL";
  private static final String EXTRA = "com.example.dzikirpagipetangoffline.extra.";
  /**
   * Uris whose download is cancelled. onStartCommand adds one on the main thread, so the running
   * download sees it at once. The CANCEL intent removes it again when the worker reaches it, so a
   * later download of the same uri runs.
   */
  private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
      String uri = intent.getStringExtra(EXTRA + "FROM_URI");
      if (uri != null)
        this.cancelled.add(uri);
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return;
    String from = intent.getStringExtra(EXTRA + "FROM_URI");
    if (ACTION_CANCEL.equals(intent.getAction())) {
      if (from != null)
        this.cancelled.remove(from);
      return;
    }
    String to = intent.getStringExtra(EXTRA + "TO_PATH");
    if ((from == null) || (to == null) || (to.length() == 0)) {
      sendBroadcast(reply("ERROR", from, to).putExtra(EXTRA + "ERROR_MESSAGE", "No uri or path to download"));
      return;
    }
    boolean autoPlay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
    // Without OVERWRITE a file already at TO_PATH is taken as the download.
    if (new File(to).exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
      sendBroadcast(reply("DOWNLOADED", from, to).putExtra(EXTRA + "AUTOPLAY", autoPlay));
      return;
    }
    File part = new File(to + ".part");
    HttpURLConnection connection = null;
    try {
      URL url = new URL(from);
      if (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol()))
        throw new IOException("Not an http(s) uri: " + from);
      connection = (HttpURLConnection)url.openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(30000);
      String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
      if ((accept != null) && (accept.length() > 0))
        connection.setRequestProperty("Accept", accept);
      int code = connection.getResponseCode();
      if ((code < 200) || (code > 299))
        throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
      // The type is compared without its parameters, so "text/html; charset=utf-8" is text/html.
      ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      String type = connection.getContentType();
      if ((type != null) && (refused != null)) {
        type = type.split(";")[0].trim().toLowerCase(Locale.US);
        if (refused.contains(type))
          throw new IOException("Unacceptable content type " + type + ": " + from);
      }
      sendBroadcast(reply("DOWNLOADING", from, to));
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(part);
      try {
        byte[] buffer = new byte[8192];
        int n;
        while (!this.cancelled.contains(from) && ((n = in.read(buffer)) != -1))
          out.write(buffer, 0, n);
      } finally {
        out.close();
        in.close();
      }
      if (this.cancelled.contains(from))
        sendBroadcast(reply("CANCELLED", from, to));
      else if (part.renameTo(new File(to)))
        sendBroadcast(reply("DOWNLOADED", from, to).putExtra(EXTRA + "AUTOPLAY", autoPlay));
      else
        throw new IOException("Unable to write " + to);
    } catch (IOException | RuntimeException e) {
      String message = e.getMessage() != null ? e.getMessage() : e.toString();
      sendBroadcast(reply("ERROR", from, to).putExtra(EXTRA + "ERROR_MESSAGE", message));
    } finally {
      if (connection != null)
        connection.disconnect();
      part.delete();
    }
  }

  /**
   * A FileDownloader broadcast of the given kind for the uri and path.
   */
  private Intent reply(String kind, String from, String to) {
    Intent intent = new Intent("com.example.dzikirpagipetangoffline.FileDownloader.broadcast." + kind);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA + "FROM_URI", from);
    intent.putExtra(EXTRA + "TO_PATH", to);
    return intent;
  }
}
