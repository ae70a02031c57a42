/*
 * Starts the app: super.onCreate must run first, since Cordova reads the config that sets
 * launchUrl there, and loadUrl then creates the web view and loads that page.
 */
package com.melrelin.StsStudentApp;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: Cordova reads res/xml/config.xml, creates the plugins marked onload and loads
 * the launch page.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
