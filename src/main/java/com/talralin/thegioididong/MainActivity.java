/*
 * Hosts a Cordova web app and decides whether the remote launch URL or the bundled offline page is
 * shown. onCreate initializes Cordova, installs a web view client, then starts AsyncReachable,
 * which tries a TCP connection to the launch host on port 443. The probe result, together with
 * isOnline, chooses the first URL to load. Load errors from both the web view client and the
 * activity callback share countReload, retrying the launch URL while a network is active and then
 * falling back to the offline asset. Caught exceptions route to onCatch, which loads the offline
 * page.
 */
package com.talralin.thegioididong;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.apache.cordova.whitelist.WhitelistPlugin;

public class MainActivity extends CordovaActivity {

    private WebView myWebView;
    private boolean isPageFinish = false;
    /**
     * With 3, load errors one to three reload launchUrl and the fourth and later load urlOffline;
     * nothing resets countReload, so the limit covers the whole activity lifetime.
     */
    private int maxCountReload = 3;
    private int countReload = 0;
    private String urlOffline = "file:///android_asset/www/index.html";
    private Context context;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            super.init();
            this.context = this;
            // Set after init, so the probe and both error handlers below read this value.
            super.launchUrl = "https://app.retailer.example";

            ConfigXmlParser parser = new ConfigXmlParser();
            parser.parse(this);

            WhitelistPlugin  whiteListPlugin = new WhitelistPlugin(this);

            parser.getPluginEntries().add(new PluginEntry("whiteList", whiteListPlugin));

            // appView exists only after init, which is why this follows super.init().
            myWebView = (WebView) appView.getView();
            myWebView.setWebViewClient(new SystemWebViewClient((SystemWebViewEngine) appView.getEngine()) {

                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    isPageFinish = true;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    try {
                        Log.e("LOAD PAGE ERROR", "LOAD PAGE ERROR : " + errorCode + "|" + description + "|" + failingUrl);
                        // The retry counter advances only while a network is active; with no
                        // network the offline page loads without using up a retry.
                        if (isOnline(context)) {
                            countReload++;
                            if (countReload <= maxCountReload) {
                                loadUrl(launchUrl);
                            } else {
                                loadUrl(urlOffline);
                            }
                        } else {
                            loadUrl(urlOffline);
                        }
                    } catch (Exception e) {
                        onCatch();
                    }
                }
            });

            // Probe the host first; the offline page is shown if it can't be reached
            String urlCheck = launchUrl.replace("https://", "").replace("http://", "");

            // For the launch URL above, stripping the scheme leaves "app.retailer.example", which
            // the probe pairs with port 443.
            new AsyncReachable(urlCheck, 443).execute();
        } catch (Exception ex) {
            onCatch();
        }
    }

    public class AsyncReachable extends AsyncTask<Void, Void, Boolean> {

        Socket socket;
        String serverAddress;
        int serverTCPport;
        boolean connected = false;
        /**
         * Connect timeout in milliseconds; a host slower than 500 ms is treated as unreachable.
         */
        int timeoutMS = 500;

        public AsyncReachable(String serverAddress, int serverTCPport) {
            this.serverAddress = serverAddress;
            this.serverTCPport = serverTCPport;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try{
                socket = new Socket();
                InetSocketAddress address = new InetSocketAddress(serverAddress, serverTCPport);
                // Blocks this background thread for up to timeoutMS; a refusal or timeout throws
                // IOException, leaving connected false.
                socket.connect(address, timeoutMS);
                if (socket.isConnected()) {
                    connected = true;
                    socket.close();
                }
            } catch (IOException e) {
                connected = false;
            } finally{
                socket = null;
            }
            return connected;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            try {
                // The launch URL loads only when the probe connected and the device still reports
                // an active network; every other case shows the offline page.
                if (result) {
                    if (isOnline(context)) {
                        loadUrl(launchUrl);
                    } else {
                        loadUrl(urlOffline);
                    }
                } else {
                    loadUrl(urlOffline);
                }
            } catch (Exception ex) {
                loadUrl(urlOffline);
            }
        }
    }

    /**
     * True only when an active network exists and reports itself connected; a missing service or
     * any exception yields false.
     */
    public boolean isOnline(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        try {
            Log.e("LOAD PAGE ERROR", "LOAD PAGE ERROR : " + errorCode + "|" + description + "|" + failingUrl);
            if (isOnline(context)) {
                countReload++;
                if (countReload <= maxCountReload) {
                    super.loadUrl(launchUrl);
                } else {
                    super.loadUrl(urlOffline);
                }
            } else {
                super.loadUrl(urlOffline);
            }
        } catch (Exception e) {
            onCatch();
        }
    }

    /**
     * Common fallback for every caught exception in this class.
     */
    public void onCatch() {
        super.loadUrl(urlOffline);
    }
}
