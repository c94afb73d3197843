/*
 * Static methods that work on UnityPlayer.currentActivity. They save, load and delete per-user
 * scenes through FileStorage, launch a fixed activity in another installed package, report package
 * versions, and locate or read bundle files. Lookups check the app's files dir first, then either
 * the expansion file or the APK assets, depending on usesExpansionFile. Copies in the files dir
 * are redone after an app update, because isUpdated tracks the versionCode per copy in
 * SharedPreferences. expansionFilePath builds the expansion file path once under a lock and caches
 * it.
 */
package com.renratia.plugins.apptoapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.renratia.Logging;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Arrays;

public class NativeBridge {

    /**
     * Manifest meta-data key that GetPlaysetVersion reads from another package.
     */
    private static final String PLAYSETVERSION_METADATAKEY = "com.renratia.playset.version";
    /**
     * Class name started inside the target package by JumpTo, so that package has to declare an
     * activity with this name.
     */
    private static final String STARTING_ACTIVITY = "com.renratia.activity.RenraTiaNativeActivity";
    private static final String TAG = NativeBridge.class.getSimpleName();


    private static boolean hasListedAssets = false;
    /**
     * Volatile so that a thread seeing it cleared outside the lock also sees the cached
     * _expansionPath.
     */
    private static volatile boolean _shouldCheckForExpansionFile = true;
    private static String _expansionPath = null;
    private static Object lock = new Object();



    /**
     * Save, Delete and Load delegate to FileStorage, keyed by userId.
     */
    public static void Save(String scene,int userId)
    {
        FileStorage.save(scene,userId);
    }


    public static void Delete(int userId)
    {
        FileStorage.delete(userId);
    }

    public static String Load(int userId)
    {
        return FileStorage.load(userId);
    }

    public static void JumpTo(String packageName,String scenename)
    {
        // Nothing is launched when the package is missing; the case is only logged.
        if(isAppInstalled(packageName))
        {
            // The scene name is stored through FileStorage before the other app's
            // RenraTiaNativeActivity is started.
            FileStorage.JumpTo(scenename);
            Intent intent = new Intent();
            // An explicit component targets that one activity class in the other package.
            intent.setComponent(new ComponentName(packageName, STARTING_ACTIVITY));
            UnityPlayer.currentActivity.startActivity(intent);
        }
        else
        {
            Log.v(TAG, packageName + " is NOT installed!");
        }
    }

    private static void listAssets() {
        hasListedAssets = true;
        StringBuilder sb = new StringBuilder();
        sb.append("NativeBridge.listAssets()");
        try {
            for (String asset : UnityPlayer.currentActivity.getResources().getAssets().list("")) {
                sb.append(asset + ", ");
            }
        } catch (Exception e) {
            Logging.logError(TAG, "Exception while listing assets...", e);
        }
    }
    public static boolean FileExists(String path)
    {
        path = cleanPathJunk(path);

        Logging.log(TAG, "NativeBridge.FileExists("+path+")");

        // A copy already in the files dir takes priority over the expansion file and the APK.
        if (new File(getAssetBundlePath(path)).exists()) 
        {
            Logging.log(TAG, "File existed in internal storage already . (Path: "+getAssetBundlePath(path) + ")");
            return true;
        }



        try {
            if (usesExpansionFile()) {
                Logging.log(TAG, "Uses expansion file. Yay");
                boolean result = FileStorage.fileExistsInExpansionFile(path);
                Logging.log(TAG, "Check for file existence in expansion file for path: " + path + ". Returns: " + result);
                return result;
            } else {
                Logging.log(TAG, "Not using expansion file. Yay!");
                // Example: "bundles/a" lists the asset folder "bundles" and looks for the exact
                // name "a"; a path with no slash is looked up among the top-level assets.
                if(path.contains("/"))
                {
                    String file = path.substring(path.lastIndexOf("/") + 1);
                    String folder = path.substring(0, path.lastIndexOf("/"));
                    return Arrays.asList(UnityPlayer.currentActivity.getResources().getAssets().list(folder)).contains(file);
                }
                else
                {
                    return Arrays.asList(UnityPlayer.currentActivity.getResources().getAssets().list("")).contains(path);
                }
            }
        }
        catch(Exception e) {
            Logging.logError(TAG, "Exception while checking assets for " + path, e);
            return false;
        }


    }

    /**
     * Example: "/x.apk/assets/bundles/a" gives "bundles/a". A path
     * starting with "/assets" has index 0 and is returned unchanged.
     */
    private static String cleanPathJunk(String path)
    {
        String assetsFolder="/assets";

        // Strip everything up to and including "/assets/" if "/assets" occurs after the start of the path.

        if ( path.indexOf(assetsFolder) > 0 ) {
            return path.substring(path.indexOf(assetsFolder) + assetsFolder.length() + 1);
        } else {
            return path;
        }
    }

    public static byte[] ReadAllFile(String path, boolean forcecopy)
    {
        path = cleanPathJunk(path);
        Logging.log(TAG, "NativeBridge.ReadAllFile("+path+", "+forcecopy+")");

        byte[] bytes = null;
        // With forcecopy, the bundle is read from a copy in the files dir, named by the last path
        // segment: "bundles/a" reads <filesDir>/a.
        if (forcecopy) 
        {
            String filePath = getAssetBundlePath(path.substring(path.lastIndexOf("/") + 1));
            File f = new File(filePath);
            Logging.log(TAG, "Extracting assets to internal storage");
            if (!f.exists())
            {
                // extractAssets names its copy "/a" for "bundles/a"; java.io.File joins a child
                // that has a leading slash under the parent, so both paths point to the same file.
                extractAssets(path);
            }
            Logging.log(TAG, "Files extracted. Reading bytes form internal storage.");
            bytes = FileStorage.readBytes(filePath);
        }
        else
        {

            // Without forcecopy, the bytes come straight from the source and no copy is made.
            if (usesExpansionFile())
            {
                Logging.log(TAG, "Reading file " + path + " directly from expansion file.");
                bytes = FileStorage.readFileFromExpansionFile(path);
            }
            else
            {
                Logging.log(TAG, "Reading file " + path + " directly from apk file.");
                bytes = FileStorage.readFileFromApk(path);
            }
        }
        return bytes;
    }



    private static String extractAssets(String path) {
        String bundleName = path;

        // The check is > 0, so the slash is kept: "bundles/a" becomes "/a". A name with no slash,
        // or only a leading slash, stays whole.
        if(bundleName.lastIndexOf("/")>0)
            bundleName= bundleName.substring(bundleName.lastIndexOf("/"));

        String filePath = getAssetBundlePath(bundleName);

        File f = new File(filePath);
        if (f.exists()) {
            // isUpdated records the current versionCode for this copy as a side effect, so only its
            // first check after an app update returns true and triggers a recopy.
            if(!isUpdated(filePath))
            {
                filePath = f.getAbsolutePath();
                return filePath;
            }
            else
            {
                // A stale copy is deleted and then copied again below.
                f.delete();
            }
        }
        Boolean status =false;
        // The source follows the same expansion-file-or-APK choice that ReadAllFile uses.
        if(usesExpansionFile())
        {
            status = FileStorage.copyFileFromExpansionFileToExternalStorage(path);
        }
        else
            {
            status = FileStorage.copyFileFromApkToExternalStorage(path);
        }

        // copy failed.
        if (!status) {
            Logging.log(TAG, "Failed to extract assets. Return null.");
            filePath = null;
        }

        return filePath;
    }



    public static String ShouldTransitionToScene()
    {
        return FileStorage.ShouldTransitionToScene();
    }

    public static int GetPlaysetVersion(String packageName)
    {
        // Stays 0 when the package is not installed, has no meta-data, or lacks the key.
        int playsetVersion = 0;
        ApplicationInfo ai;
        try {
            ai = UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, packageName + " is NOT installed");
            return playsetVersion;
        }


        if (ai.metaData != null) {
            playsetVersion = ai.metaData.getInt(PLAYSETVERSION_METADATAKEY, 0);
        }
        return playsetVersion;
    }

    public static String GetNativeVersion()
    {
        String version = null;
        try {
            PackageInfo pInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup yields the fixed text "NoVersionFound" instead of null.
            version="NoVersionFound";
            Log.e(TAG, "FAILED to get NativeVersion");
        }
        return version;
    }
    public static String GetBundleIdentifier()
    {
        return UnityPlayer.currentActivity.getPackageName();
    }

    /**
     * Compares the installed versionCode with the one stored for this copy, under its path in the
     * "version" preferences. The stored default of -1 makes the first call for each copy return
     * true. Any exception yields false.
     */
    private static Boolean isUpdated(String copyPath) 
    {
        try {
            Context ctx = UnityPlayer.currentActivity;
            int versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).versionCode;

            int savedVersion = ctx.getSharedPreferences("version", Context.MODE_PRIVATE).getInt(copyPath, -1);
            // Only a strictly higher versionCode counts as an update, so an equal or lower
            // installed version keeps the existing copy.
            if (versionCode > savedVersion) 
            {
                // commit() writes synchronously, so the new version is recorded before the caller
                // deletes and recopies.
                ctx.getSharedPreferences("version", Context.MODE_PRIVATE).edit().putInt(copyPath, versionCode).commit();
                return  true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception while getting version",e);
        }
        return false;
    }

    /**
     * Same steps as extractAssets, except that the copy always comes from the APK, even when an
     * expansion file is in use. The destination is the files dir given by getAssetBundlePath.
     */
    public static String CopyAssetBundleToExternalStorage(String path) {
        String bundleName = path;

        if(bundleName.lastIndexOf("/")>0)
            bundleName= bundleName.substring(bundleName.lastIndexOf("/"));

        String filePath = getAssetBundlePath(bundleName);

        Logging.log(TAG, String.format("CopyAssetBundleToExternalStorage(%s) -> Bundle name: %s, Dest path: %s", path, bundleName, filePath));

        File f = new File(filePath);
        if (f.exists()) 
        {
            if(!isUpdated(filePath))
            {
                Logging.log(TAG, "AssetBundle already exists. Just return path.");
                filePath = f.getAbsolutePath();
                return filePath;
            }
            else
            {
                f.delete();
            }
        }
        Boolean status = FileStorage.copyFileFromApkToExternalStorage(path);

        // copy failed.
        if (!status) 
        {
            Logging.log(TAG, "Failed to copy file from internal storage. Return null.");
            filePath = null;

        }

        return filePath;
    }



    private static String getAssetBundlePath(String bundleName) {

        // Joins the bundle name under the app's files dir and returns the absolute path.
        return new File(UnityPlayer.currentActivity.getFilesDir(), bundleName).getAbsolutePath();
    }

    private static boolean isAppInstalled(String packageName) {
        try {
            // A lookup that succeeds means the package is installed; NameNotFoundException means
            // it is not.
            UnityPlayer.currentActivity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    private static String expansionFilePath()
    {
        // Fast path: after the first completed lookup, callers return the cached value without
        // taking the lock.
        if (_shouldCheckForExpansionFile) {

            synchronized (lock) {

                // If external storage is not mounted, _expansionPath stays null, and because the
                // flag is still cleared below, no later call looks again.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))   
                {
                    try {
                        PackageInfo pInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
                        int versionCode = pInfo.versionCode;
                        // Example: versionCode 12 and package com.example.app give
                        // main.12.com.example.app.obb, under <external
                        // storage>/Android/obb/com.example.app/.
                        String fileName = String.format("main.%s.%s.obb", versionCode, UnityPlayer.currentActivity.getPackageName());
                        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                        _expansionPath = String.format("%s/Android/obb/%s/%s",path, UnityPlayer.currentActivity.getPackageName(), fileName);
                    } catch (Exception e) {
                        Logging.logError(TAG, "Exception while loooking up expansion file name: "+e.getMessage(),e);
                    }


                }
                // Cleared once the path is set, so a caller that sees it cleared also sees the path.
                _shouldCheckForExpansionFile = false;
            }
        }

        return _expansionPath;

    }
    private static boolean usesExpansionFile()
    {
        // Only the path is cached; whether the file exists is checked on each call. A null path
        // makes every lookup use the APK assets.
        return (expansionFilePath() != null && new File(expansionFilePath()).exists());
    }
}
