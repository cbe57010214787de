/*
 * Launches an external video player app for a stream URI, with one static method per supported
 * player, each taking the current activity, a title and the URI. Most methods first ask
 * isPackageInstalled whether the player's package is present, then send it an intent, usually
 * through startActivityForResult with request code 1 so that any result comes back to the calling
 * activity. When the player is missing, each method builds the same dialog: the stored
 * default-player preference chooses the message and whether a settings button appears, and an
 * install button opens the store page. Players that need only a package, a display name and the
 * URI share generalPlayer.
 */
package com.pelrenor.iptv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

/**
 * Has no fields; every method is static and works only through the Activity passed in, which also
 * serves as the Context for preferences, dialogs and toasts.
 */
public class PlayerManager {


    /**
     * Does not check for the package first. It targets a fixed activity class in one package and,
     * if starting it throws anything, retries the same class in a second package. Only when both
     * attempts fail does it show the not-installed dialog.
     */
    public static void XMTVPlayerPlayUri(final Activity context, String title, String uri) {
        // Both launch attempts attach this same bundle, with the URI under "path" and the title
        // under "name".
        Bundle bundle = new Bundle();
        bundle.putString("path", uri);
        bundle.putString("name", title);

        try {
            Intent intent = new Intent();
            intent.setClassName("com.xmtex.videoplayer.ads","org.zeipel.videoplayer.XMTVPlayer");
            intent.putExtras(bundle);
            // An explicit component that is not installed makes this throw, which sends control to
            // the second package in the catch block.
            context.startActivityForResult(intent, 1);
        } catch (Exception e1) {
            try {
                Intent intent = new Intent();
                intent.setClassName("com.xmtvplayer.watch.live.streams", "org.zeipel.videoplayer.XMTVPlayer");
                intent.putExtras(bundle);
                context.startActivityForResult(intent, 1);
            } catch (Exception e2) {
                // A value of "-1" is both what is compared below and the fallback when nothing is
                // stored, so an unset preference gets the plain message with no settings button.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                String defaultPlayer = sharedPreferences.getString(context.getString(R.string.key_default_player), "-1");

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Important");

                if (defaultPlayer.equals("-1"))
                    builder.setMessage("XMTV Player is not installed. Click the button below to download it or choose some other player");
                else {
                    // Reached only when a default player value is stored, so the dialog also
                    // offers a way to change it. That button calls Utils.openSettings with the
                    // REQUEST_SETTINGS code.
                    builder.setMessage("XMTV Player is selected as the default player but it is not installed in your device. Click the button below to download it or go to settings to change default player").setNeutralButton("Go to Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Utils.openSettings(context, MainActivity.REQUEST_SETTINGS);
                        }
                    });
                }

                // Unlike the other players, this opens an APK download address directly with
                // ACTION_VIEW in a new task that is kept out of recents, rather than a store page.
                builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent browse = new Intent(Intent.ACTION_VIEW);
                        browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        browse.setData(Uri.parse("http://download.xmtvplayer.com:8080/apk/xmtvplayer.apk"));
                        context.startActivity(browse);
                    }
                }).setNegativeButton(android.R.string.no, null).show();

            }
        }
    }

    /**
     * Prefers the pro edition when it is installed and otherwise returns the ad edition. For
     * example, if only the ad edition is present, the ad package is returned. The caller has
     * already checked that at least one edition exists.
     */
    private static String getMXPlayerPackage(Activity activity) {
        String playerPackage = "com.mxtech.videoplayer.ad";
        if (isPackageInstalled(activity, "com.mxtech.videoplayer.pro"))
            playerPackage = "com.mxtech.videoplayer.pro";
        return playerPackage;
    }



    /**
     * Launches only when either edition is installed; setPackage then pins the intent to the
     * edition chosen by getMXPlayerPackage.
     */
    public static void MXPlayerPlayUri(final Activity context, String title, String uri) {
        if (isPackageInstalled(context, "com.mxtech.videoplayer.pro") || isPackageInstalled(context, "com.mxtech.videoplayer.ad")) {
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            // These extras, including position 0 and zoom 0, are read by the receiving app; this
            // code only sets them.
            bundle.putBoolean("secure_uri", true);
            bundle.putInt("position", 0);
            bundle.putInt("video_zoom", 0);
            bundle.putBoolean("sticky", false);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.putExtras(bundle);
            if (uri.startsWith("rtmp"))
                intent.setData(Uri.parse(uri));
            else
                intent.setDataAndType(Uri.parse(uri), "video/*");

            // Restricting the intent to one package stops the system chooser from offering other
            // video apps.
            intent.setPackage(getMXPlayerPackage(context));

            try {
                context.startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException anf) {
                Toast.makeText(context, "Unable to play this link", Toast.LENGTH_SHORT).show();
            }
        } else {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String defaultPlayer = sharedPreferences.getString(context.getString(R.string.key_default_player), "-1");

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Important");

            if (defaultPlayer.equals("-1"))
                builder.setMessage("MX Player is not installed. We recommend you to install it. Click the button below to download it or select any other player..");
            else {
                builder.setMessage("MX Player is selected as the default player but it is not installed in your device. Click the button below to download it or select any other player.").setNeutralButton("Go to settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Utils.openSettings(context, MainActivity.REQUEST_SETTINGS);
                    }
                });
            }

            // The install target is always the ad edition, whichever edition getMXPlayerPackage
            // would pick once one is installed.
            builder.setPositiveButton("Install", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The market: scheme is tried first so that a store app handles it. If no
                        // app resolves it, ActivityNotFoundException falls through to the https
                        // store page, which a browser can open.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://details?id=com.mxtech.videoplayer.ad"));
                        // The store page opens as its own document in a separate task and is not
                        // kept in the back stack, so returning leads back to this app.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Intent browse = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.mxtech.videoplayer.ad"));
                        context.startActivity(browse);
                    }
                }
            }).setNegativeButton("Cancel", null).show();
        }
    }

    /**
     * Uses the player's own custom action string instead of ACTION_VIEW. The URI travels as the
     * "path" extra rather than as intent data, with no MIME type set.
     */
    static void XYZPlayerPlayUri(final Activity context, String title, String uri) {
        if (isPackageInstalled(context, "com.raddixcore.xyzplayer")) {
            Intent xyzIntent = new Intent("com.raddixcore.xyzplayer.PLAY_VIDEO");
            xyzIntent.putExtra("path", uri);
            xyzIntent.putExtra("title", title);

            try {
                // If the custom action does not resolve even though the package is installed, the
                // user is told to try another player.
                context.startActivityForResult(xyzIntent, 1);
            } catch (ActivityNotFoundException ae) {
                Toast.makeText(context, "Unable to start XYZ player. Please try another player", Toast.LENGTH_SHORT).show();
            }
        } else {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String defaultPlayer = sharedPreferences.getString(context.getString(R.string.key_default_player), "-1");

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Important");

            if (defaultPlayer.equals("-1"))
                builder.setMessage("XYZ Player is not installed. Click the button below to download it or select any other player.");
            else {
                builder.setMessage("XYZ Player is selected as the default player but it is not installed in your device. Click the button below to download it or select any other player.").setNeutralButton("Go to settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Utils.openSettings(context, MainActivity.REQUEST_SETTINGS);
                    }
                });
            }

            builder.setPositiveButton("Install", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://details?id=com.raddixcore.xyzplayer"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Intent browse = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.raddixcore.xyzplayer"));
                        context.startActivity(browse);
                    }

                }
            }).setNegativeButton("Cancel", null).show();
        }
    }

    /**
     * Follows the generalPlayer pattern but also passes the title and a secure_uri flag as extras,
     * so it keeps its own copy of the dialog code.
     */
    static void WebcastPlayerPlayUri(final Activity context, String title, String uri) {
        if (isPackageInstalled(context, "com.instantbits.cast.webvideo")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.instantbits.cast.webvideo");
            intent.setDataAndType(Uri.parse(uri), "video/*");
            intent.putExtra("title", title);
            intent.putExtra("secure_uri", true);
            try {
                // On failure, the stack trace is printed and a toast is shown; no dialog appears
                // because the package is known to be installed.
                context.startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(context, "Unable to start Web Cast Video Player. Please try another player", Toast.LENGTH_SHORT).show();
            }
        } else {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String defaultPlayer = sharedPreferences.getString(context.getString(R.string.key_default_player), "-1");

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Important");

            if (defaultPlayer.equals("-1"))
                builder.setMessage("Web Cast Video Player is not installed. Click the button below to download it or choose some other player");
            else {
                builder.setMessage("Web Cast Video Player is selected as the default player but it is not installed in your device. Click the button below to download it or go to settings to change default player").setNeutralButton("Go to settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Utils.openSettings(context, MainActivity.REQUEST_SETTINGS);
                    }
                });
            }

            builder.setPositiveButton("Install", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://details?id=com.instantbits.cast.webvideo"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Intent browse = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.instantbits.cast.webvideo"));
                        context.startActivity(browse);
                    }

                }
            }).setNegativeButton("Cancel", null).show();
        }
    }

    /**
     * Passes a fixed display name to generalPlayer; the title argument is not forwarded to the
     * player.
     */
    static void BubbleUPnPPlayerPlayUri(final Activity activity, String title, String uri) {
        String packageName = "com.bubblesoft.android.bubbleupnp";
        generalPlayer(activity, packageName, "BubbleUPnP Player", uri);
    }

    static void LocalcastPlayerPlayUri(final Activity activity, String title, String uri) {
        String packageName = "de.stefanpledl.localcast";
        generalPlayer(activity, packageName, "LocalCast Player", uri);
    }

    static void Player321PlayUri(final Activity activity, String title, String uri) {
        String packageName = "my.bhul.video.player";
        generalPlayer(activity, packageName, "321 Media Player", uri);
    }

    /**
     * Starts with the free edition's package and switches to the pro edition's package when that
     * one is installed. The chosen package is used both for launching and for the install page
     * when neither edition is present.
     */
    static void LuaPlayerPlayUri(final Activity activity, String title, String uri) {
        String packageName = "ms.dev.luaplayer_va";
        if(isPackageInstalled(activity, "ms.dev.luaplayer_pro"))
            packageName = "ms.dev.luaplayer_pro";
        generalPlayer(activity, packageName, "Lua Player", uri);
    }

    static void VideoAllPlayerPlayUri(final Activity activity, String title, String uri) {
        String packageName = "video.player.videoplayer";
        generalPlayer(activity, packageName, "Video Player", uri);
    }

    private static void generalPlayer(final Activity context, final String packageName, String name, String uri) {
        // Presence is checked before launching so that a missing app leads to the install dialog
        // instead of a failed launch.
        if (isPackageInstalled(context, packageName)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage(packageName);
            intent.setDataAndType(Uri.parse(uri), "video/*");
            try {
                context.startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(context, "Unable to start " + name + ". Please try another player", Toast.LENGTH_SHORT).show();
            }
        } else {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String defaultPlayer = sharedPreferences.getString(context.getString(R.string.key_default_player), "-1");

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Important");

            if (defaultPlayer.equals("-1"))
                builder.setMessage(name + " is not installed. Click the button below to download it or choose some other player");
            else {
                // The message is built by concatenation. For example, a name of "Lua Player"
                // produces "Lua Player is selected as the default player but it is not
                // installed...".
                builder.setMessage(name + " is selected as the default player but it is not installed in your device. Click the button below to download it or go to settings to change default player").setNeutralButton("Go to settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Utils.openSettings(context, MainActivity.REQUEST_SETTINGS);
                    }
                });
            }

            // packageName is declared final because this anonymous listener captures it to build
            // both store URIs when the button is pressed.
            builder.setPositiveButton("Install", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://details?id=" + packageName));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Intent browse = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                        context.startActivity(browse);
                    }

                }
            }).setNegativeButton("Cancel", null).show();
        }
    }


    /**
     * Returns true exactly when the package manager can return info for the package, and false
     * when getPackageInfo throws NameNotFoundException. The GET_ACTIVITIES flag only widens what
     * is fetched; the info itself is discarded.
     */
    static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Uses startActivity rather than startActivityForResult, so no result comes back under request
     * code 1. There is no catch here, so a failure to resolve the intent propagates to the caller.
     */
    public static void VLCPlayerPlayUri(final Activity context, String title, String uri) {
        if (isPackageInstalled(context, "org.videolan.vlc")) {
            Bundle bundle = new Bundle();
            bundle.putString("title", title);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.putExtras(bundle);

            intent.setDataAndType(Uri.parse(uri), "video/*");
            intent.setPackage("org.videolan.vlc");

            context.startActivity(intent);
        } else {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String defaultPlayer = sharedPreferences.getString(context.getString(R.string.key_default_player), "-1");

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Important");
            if (defaultPlayer.equals("-1"))
                builder.setMessage("VLC Player is not installed. You can either install it or select another player");
            else {
                builder.setMessage("VLC Player is selected as the default player but it is not installed in your device. You can either install it or go to settings to change default player");
                builder.setNeutralButton("Go to settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Utils.openSettings(context, MainActivity.REQUEST_SETTINGS);
                    }
                });
            }

            builder.setPositiveButton("Install", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://details?id=org.videolan.vlc"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // Only here is the https fallback itself wrapped; if it also fails, the
                        // exception is printed and the dialog simply closes.
                        try {
                            Intent browse = new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=org.videolan.vlc"));
                            context.startActivity(browse);
                        } catch (Exception e1) {
                            e1.printStackTrace();

                        }
                    }

                }
            }).setNegativeButton("Cancel", null).show();
        }
    }
}
