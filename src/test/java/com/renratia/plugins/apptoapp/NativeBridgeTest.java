/*
 * Exercises NativeBridge's static calls against a launched RenraTiaNativeActivity: playset data
 * saved per version, jumps to other installed packages with a scene handed over, asset lookups in
 * the APK, extracted copies and an expansion file, and version and identifier queries. Packages
 * are faked through the shadow package manager, and the tests write the expansion file themselves.
 */
package com.renratia.plugins.apptoapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;

import com.renratia.activity.RenraTiaNativeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {

	/**
	 * The tests expect these bytes to equal bundles/a.bundle in the APK assets and the entry
	 * written into the expansion file.
	 */
	private static final byte[] BUNDLE_A = "bundle a\n".getBytes();
	private static final byte[] BUNDLE_B = "bundle b".getBytes();

	private Activity activity;

	@Before
	public void launch() {
		// Each test starts from a launched activity, which setup also makes
		// UnityPlayer.currentActivity.
		activity = Robolectric.setupActivity(RenraTiaNativeActivity.class);
		// NativeBridge looks for the expansion file once per process; each test looks anew.
		ReflectionHelpers.setStaticField(NativeBridge.class, "_shouldCheckForExpansionFile", true);
	}

	/**
	 * Registers a package with the shadow package manager, optionally with meta-data, so lookups
	 * and launches by package name find it.
	 */
	private void install(String packageName, Bundle metaData) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.metaData = metaData;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	@Test
	public void playsetDataIsKeptPerVersion() {
		NativeBridge.Save("{\"garden\":1}", 7);
		NativeBridge.Save("{\"garden\":2}", 8);
		// Saving null leaves the data stored for version 7 as it was.
		NativeBridge.Save(null, 7);
		assertEquals("{\"garden\":1}", NativeBridge.Load(7));
		// Delete clears only version 7, and a version that was never saved loads as null.
		NativeBridge.Delete(7);
		assertNull(NativeBridge.Load(7));
		assertEquals("{\"garden\":2}", NativeBridge.Load(8));
		assertNull(NativeBridge.Load(99));
	}

	@Test
	public void jumpStartsTheInstalledAppAndHandsItTheSceneOnce() {
		// Reading once clears any scene left pending before the jump.
		NativeBridge.ShouldTransitionToScene();
		install("com.renratia.other", null);
		// The jump starts RenraTiaNativeActivity inside the other package and leaves the scene to
		// be read once, then null.
		NativeBridge.JumpTo("com.renratia.other", "Kitchen");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.renratia.other", started.getComponent().getPackageName());
		assertEquals(RenraTiaNativeActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("Kitchen", NativeBridge.ShouldTransitionToScene());
		assertNull(NativeBridge.ShouldTransitionToScene());

		// For a package that is not installed, nothing starts and no scene is kept.
		NativeBridge.JumpTo("com.renratia.missing", "Attic");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(NativeBridge.ShouldTransitionToScene());

		// A version file that cannot be read (here a folder stands in its place) holds no scene.
		File version = new File((String) ReflectionHelpers.getStaticField(FileStorage.class, "APPS_VERSION"));
		version.delete();
		version.mkdir();
		NativeBridge.JumpTo("com.renratia.other", "Kitchen");
		assertNotNull(shadowOf(activity).getNextStartedActivity());
		assertNull(NativeBridge.ShouldTransitionToScene());
		// Removes the directory so the path is free again afterwards.
		version.delete();
	}

	@Test
	public void bundlesComeFromTheApkAndTheirExtractedCopy() {
		assertTrue(NativeBridge.FileExists("bundles/a.bundle"));
		assertFalse(NativeBridge.FileExists("bundles/none.bundle"));
		// With false the bytes come straight from the APK; with true, a copy is also written to
		// the files folder under the file's base name.
		assertArrayEquals(BUNDLE_A, NativeBridge.ReadAllFile("bundles/a.bundle", false));

		File copy = new File(activity.getFilesDir(), "a.bundle");
		assertArrayEquals(BUNDLE_A, NativeBridge.ReadAllFile("bundles/a.bundle", true));
		assertTrue(copy.exists());
		// The copy call returns the copy's absolute path, or null when the asset does not exist,
		// and FileExists also finds the copy by its bare name.
		assertEquals(copy.getAbsolutePath(), NativeBridge.CopyAssetBundleToExternalStorage("bundles/a.bundle"));
		assertNull(NativeBridge.CopyAssetBundleToExternalStorage("bundles/none.bundle"));
		assertTrue(NativeBridge.FileExists("a.bundle"));
	}

	@Test
	public void everyCopiedBundleIsCopiedAgainAfterAnUpdate() throws Exception {
		String[] assets = {"bundles/a.bundle", "intro.mp4"};
		// Without an update the copies are kept as they are; after one, each is copied again.
		for (String asset : assets) NativeBridge.CopyAssetBundleToExternalStorage(asset);
		// stale overwrites each copy in place, so a later recopy would show.
		for (String asset : assets) stale(NativeBridge.CopyAssetBundleToExternalStorage(asset));
		for (String asset : assets) assertEquals("stale", new String(FileStorage.readBytes(
				NativeBridge.CopyAssetBundleToExternalStorage(asset))));

		// Raising versionCode in the package info the package manager hands back makes the next
		// copy call rewrite every copy with the APK's bytes.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode++;
		for (String asset : assets) assertArrayEquals(FileStorage.readFileFromApk(asset), FileStorage.readBytes(
				NativeBridge.CopyAssetBundleToExternalStorage(asset)));
	}

	private static void stale(String path) throws Exception {
		FileOutputStream out = new FileOutputStream(path);
		out.write("stale".getBytes());
		out.close();
	}

	private File writeExpansionFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File obb = new File(Environment.getExternalStorageDirectory(),
				"Android/obb/com.renratia.tocaschool/main.45057.com.renratia.tocaschool.obb");
		obb.getParentFile().mkdirs();
		ZipEntry entry = new ZipEntry("assets/bundles/b.bundle");
		// A STORED entry needs its size and CRC set before putNextEntry, because ZipOutputStream
		// writes them into the local header.
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(BUNDLE_B.length);
		CRC32 crc = new CRC32();
		crc.update(BUNDLE_B);
		entry.setCrc(crc.getValue());
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb));
		zip.putNextEntry(entry);
		zip.write(BUNDLE_B);
		zip.close();
		return obb;
	}

	@Test
	public void bundlesComeFromTheExpansionFileWhenThereIsOne() throws Exception {
		writeExpansionFile();
		// Once an expansion file exists it is the only source: a.bundle, though in the APK, is
		// reported missing and reads as null either way.
		assertTrue(NativeBridge.FileExists("bundles/b.bundle"));
		assertFalse(NativeBridge.FileExists("bundles/a.bundle"));
		assertArrayEquals(BUNDLE_B, NativeBridge.ReadAllFile("bundles/b.bundle", false));
		assertNull(NativeBridge.ReadAllFile("bundles/a.bundle", false));
		assertArrayEquals(BUNDLE_B, NativeBridge.ReadAllFile("bundles/b.bundle", true));
		assertNull(NativeBridge.ReadAllFile("bundles/a.bundle", true));
	}

	@Test
	public void fullStreamingAssetsPathsAreLookedUpAsAssetPaths() throws Exception {
		// A full jar URL into the APK's assets is expected to resolve like the part after
		// !/assets/, here bundles/a.bundle.
		String apk = "jar:file:///data/app/com.renratia.tocaschool-1/base.apk!/assets/bundles/";
		assertTrue(NativeBridge.FileExists(apk + "a.bundle"));
		assertFalse(NativeBridge.FileExists(apk + "none.bundle"));
		assertArrayEquals(BUNDLE_A, NativeBridge.ReadAllFile(apk + "a.bundle", false));
		assertNull(NativeBridge.ReadAllFile(apk + "none.bundle", false));
		assertArrayEquals(BUNDLE_A, NativeBridge.ReadAllFile(apk + "a.bundle", true));

		String obb = "jar:file://" + writeExpansionFile().getAbsolutePath() + "!/assets/bundles/";
		// The calls above already did the expansion-file check while none existed, so resetting
		// the flag makes the next call look again.
		ReflectionHelpers.setStaticField(NativeBridge.class, "_shouldCheckForExpansionFile", true);
		assertTrue(NativeBridge.FileExists(obb + "b.bundle"));
		assertArrayEquals(BUNDLE_B, NativeBridge.ReadAllFile(obb + "b.bundle", false));
		assertArrayEquals(BUNDLE_B, NativeBridge.ReadAllFile(obb + "b.bundle", true));
	}

	@Test
	public void versionsAndIdentifier() {
		Bundle metaData = new Bundle();
		metaData.putInt("com.renratia.playset.version", 5);
		install("com.renratia.playset", metaData);
		install("com.renratia.plain", null);
		// The version is the int meta-data key, here com.renratia.playset.version; a package
		// without meta-data, or one that is not installed, gives 0.
		assertEquals(5, NativeBridge.GetPlaysetVersion("com.renratia.playset"));
		assertEquals(0, NativeBridge.GetPlaysetVersion("com.renratia.plain"));
		assertEquals(0, NativeBridge.GetPlaysetVersion("com.renratia.missing"));
		assertEquals("1.7.1-play", NativeBridge.GetNativeVersion());
		assertEquals("com.renratia.tocaschool", NativeBridge.GetBundleIdentifier());
	}
}
