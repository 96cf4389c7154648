package com.nortalia.videoconvertor;

public class AdmobUtils {
    // Google's published test unit for interstitial ads
    public static final String ADMOBINT = "ca-app-pub-3940256099942544/1033173712";
}
