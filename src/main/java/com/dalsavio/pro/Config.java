/*
 * Holds the compile-time constants the activities share: the Pro switch that turns off ads in
 * Main, the user agent, ad identifiers and the site URLs.
 */
package com.dalsavio.pro;

public class Config {

    // PRO version
    public static final Boolean ProVersion = true;

    // user agent
    public static final String userAgent = "SiteApp Android Client";
    public static final String adUnitName = "SiteApp";
    public static final String adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    // online site
    public static final String baseUrl = "https://www.app-site.example/";
    public static final String homeUrl = baseUrl;

}
