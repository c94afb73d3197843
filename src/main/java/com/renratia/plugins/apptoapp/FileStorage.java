/*
 * Keeps versioned playset text under a renratia folder on external storage. Saves go through a
 * temp file that is then renamed, and files can be loaded or deleted by version. A second file,
 * version.txt, holds a JSON object whose jumpto key is set by JumpTo and read-and-cleared by
 * ShouldTransitionToScene; both first call createFileIfNotExisted, then read with
 * getFileInJSONFromStorage and write back with saveFileInJSONToStorage. Other helpers read whole
 * files, APK assets or main expansion zip entries (stored under "assets/") into byte arrays, or
 * copy them into the app's private files. All fields are final, so state lives only in files, and
 * the asset and expansion helpers need UnityPlayer.currentActivity to be set.
 */
package com.renratia.plugins.apptoapp;

import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.renratia.Logging;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for playset data and a small JSON file under a renratia folder on external
 * storage, plus copies from APK assets or the expansion zip into the app's private files.
 */
public class FileStorage{
	
	private static final String TAG = FileStorage.class.getSimpleName();
	private static final String KEY_JUMPTO = "jumpto";
	/**
	 * Computed once when the class loads and ends with a slash, so the other paths are built by
	 * appending bare names.
	 */
	private static final String RENRATIA_PATH = Environment.getExternalStorageDirectory().toString() + "/renratia/";
	private static final String EXTENSION = ".txt";
	private static final String APPS_VERSION = RENRATIA_PATH + "version" + EXTENSION;
	/**
	 * Only a prefix: each playset method appends the version and EXTENSION to form the file name.
	 */
	private static final String PLAYSET_DATA = RENRATIA_PATH + "playset" + "_v";
	/**
	 * One fixed temp path with no extension; save writes here first and then renames it onto the
	 * playset file.
	 */
	private static final String TEMP = RENRATIA_PATH + "temp";

	public FileStorage (){

	}

	/**
	 * Writes sValue as the playset for the given version, replacing any earlier one. A null value
	 * is only logged. Every failure is logged and returns silently, so the caller cannot tell
	 * whether the file was replaced.
	 */
	public static void save(String sValue, int version){
		if (sValue == null) {
			Logging.logWarning(TAG, "Failed to save value from Unity. PlaysetData was null");
			return;
		}
		Logging.log(TAG, String.format("Saving %s chars to playset file. (%s)", sValue.length(), sValue));
		// Set to true only after the write and flush succeed; it decides whether the rename step
		// runs.
		Boolean ifCreatedTempfile = false;
		// Example: version 3 gives "<external storage>/renratia/playset_v3.txt".
		String sFileName = PLAYSET_DATA + version + EXTENSION;
		File renratiaFolder = new File(RENRATIA_PATH);
		// mkdir creates only the last folder level and its result is ignored; a missing folder
		// surfaces as the createNewFile failure below.
		if(!renratiaFolder.exists())
			renratiaFolder.mkdir();

		//Create empty temp file
		File mTempfile = new File(TEMP);
		if(mTempfile.exists()){
			Logging.log(TAG, "TempFile already exists. Deleting old file.");
			// A leftover temp file from an earlier run is removed so the new write starts from an
			// empty file.
			mTempfile.delete();
		}
		try{
			mTempfile.createNewFile();
		} catch (IOException e){
			Logging.logError(TAG, "FAILED to create empty temp-file", e);
			return;
		}

		//Write temp File
		OutputStream output = null;
		try {
			Logging.logError(TAG, "Writing to temp file: " + mTempfile.getAbsolutePath()); 
			output = new FileOutputStream(mTempfile);
			
			// Encodes with the platform default charset, the same one load uses to decode, so text
			// round-trips on the same device.
			output.write(sValue.getBytes());
			output.flush();
			Logging.log(TAG, "Temp file written");
			ifCreatedTempfile = true;
		} catch (IOException e) {
			Logging.logError(TAG, "value for PlaysetData FAILED to be written into temp-file", e);
		} finally {
			if(output!=null){
				try{
					output.close();
				}catch (IOException e){
					Logging.logError(TAG, "OutputStream of tempfile FAILED to close", e);
				}
			}
		}

		//Move the temp file into place only if it was written
		if(!ifCreatedTempfile){
			Logging.log(TAG, "tempfile is NOT created successfuly");
			return;
		} else{
			//Remove old playset file
			File file = new File(sFileName);
			// renameTo is not guaranteed to replace an existing target, so the old playset file is
			// removed first.
			if(file.exists()){
				Logging.log(TAG, "playsetFile existed. Deleting old file.");
				file.delete();
			}
			//Move tempfile to playset file
			boolean success = mTempfile.renameTo(file);
			if(!success){
				Logging.log(TAG, "tempfile failed to rename playsetData, FAILED to move file to " 
					+ file.getAbsolutePath());
			} else{
				Logging.log(TAG, "Moved tempfile to playsetFIle. Save playsetData executed successfully.");
			}
		}
	}
	/**
	 * Missing files and failed deletes are only logged; nothing is reported back to the caller.
	 */
	protected static void delete(int version){
		String sFileName = PLAYSET_DATA + version + EXTENSION;
			File file = new File(sFileName);
			if(file.exists()){
				boolean success = file.delete();
				if(success)
					Logging.log(TAG, "playset_v" + version + EXTENSION + " is Deleted successfully");
				else
					Logging.log(TAG, "playset_v" + version + EXTENSION + " is NOT Deleted successfully!");
			}
			else{
				Logging.log(TAG, "playset_v" + version + EXTENSION + " is NOT existed, no need to delete");
			}
	}

	/**
	 * Returns the whole playset file for the version decoded with the default charset, or null
	 * when the file is missing or the read throws.
	 */
	protected static String load(int version){
		String sData = null;
		Logging.log(TAG, "Loading data for playsetversion: " + version);
		String sFileName = PLAYSET_DATA + version + EXTENSION;
		File mFile = new File(sFileName);
		if (!mFile.exists()){
			Logging.logError(TAG, "playsetData file doesnt exist, FAILED to load data");
			return sData;
		}
		// The buffer is sized from the file length at this moment, so an empty file yields an
		// empty string rather than null.
		byte mBytes[] = new byte[(int)mFile.length()];
		FileInputStream mFileInputStream = null;
		try{
			mFileInputStream = new FileInputStream(mFile);
			mFileInputStream.read(mBytes);

		} catch (IOException e){
			Logging.logError(TAG, "playsetData file FAILED to load");
			return sData;
		} finally{
			if (mFileInputStream != null)
				try {
					mFileInputStream.close();
				} catch (IOException e){
					Logging.logError(TAG, "BufferedInputStream FAILED to close when load playsetData");
				}
		}
		Logging.log(TAG,"Load  returns " + new String(mBytes));
		return new String(mBytes);
	}

	/**
	 * Reads any path into a byte array using the same steps as load; returns null when the file is
	 * missing or reading fails.
	 */
	protected static byte[] readBytes(String sFilePath){
		byte mBytes[] = null;

		File mFile = new File(sFilePath);
		if (!mFile.exists()){
			Logging.logError(TAG, String.format("Failed to read file at: %s. File doesnt exist",sFilePath));
			return mBytes;
		}
		mBytes = new byte[(int)mFile.length()];
		FileInputStream mFileInputStream = null;
		try{
			mFileInputStream = new FileInputStream(mFile);
			mFileInputStream.read(mBytes);

		} catch (IOException e){
			Logging.logError(TAG, "playsetData file FAILED to load", e);
			mBytes = null;
		} finally{
			if (mFileInputStream != null)
				try {
					mFileInputStream.close();
				} catch (IOException e){
					Logging.logError(TAG, "BufferedInputStream FAILED to close when load playsetData");
				}
		}
		return mBytes;
	}

	/**
	 * Reads the existing JSON object so other keys survive, sets jumpto to sText (overwriting any
	 * earlier value), and writes the whole object back. If put fails, the unchanged object is
	 * still saved.
	 */
	protected static void JumpTo(String sText){
		String sFileName = APPS_VERSION;

		createFileIfNotExisted(sFileName);
		JSONObject appsversionJSONObject = getFileInJSONFromStorage(sFileName);
		try{
			appsversionJSONObject.put(KEY_JUMPTO,sText);
		} catch (JSONException e){
			Logging.logError(TAG,"FAILED to save jumpto value into JSON");
		}
		saveFileInJSONToStorage(appsversionJSONObject,sFileName);

	}

	/**
	 * One-shot read of jumpto. Example: after JumpTo("Menu") the file holds {"jumpto":"Menu"}. The
	 * first call returns "Menu" and leaves {}, and the next call returns null until JumpTo runs
	 * again. If get throws, null is returned and the key is left in place.
	 */
	protected static String ShouldTransitionToScene(){
		String sFileName = APPS_VERSION;
		String sValue = null;

		createFileIfNotExisted(sFileName);
		JSONObject appsversionJSONObject = getFileInJSONFromStorage(sFileName);
		if(appsversionJSONObject.has(KEY_JUMPTO))
		{
			try{
			sValue = appsversionJSONObject.get(KEY_JUMPTO).toString();
			} catch (JSONException e){
				Logging.logError(TAG,"FAILED to get jumpto value - TransitionToScene");
				return null;
			}
		}
		// Runs whether or not the key was present; removing a missing key changes nothing, but the
		// file is still rewritten.
		appsversionJSONObject.remove(KEY_JUMPTO);
		saveFileInJSONToStorage(appsversionJSONObject,sFileName);
		return sValue;
	}

	/**
	 * Ensures the folder and the file exist. A new file is seeded with "{}" so
	 * getFileInJSONFromStorage parses it as an empty object. An existing file is left as it is,
	 * even if it is not valid JSON.
	 */
	protected static void createFileIfNotExisted(String sFileName){
		//Create Directory if not existed
		File renratiaFolder = new File (RENRATIA_PATH);
		if (!renratiaFolder.exists())
			renratiaFolder.mkdir();
		//Create File with default value if not existed
		File mAppsversionFile = new File(sFileName);
		if (!mAppsversionFile.exists()){
			try{
				mAppsversionFile.createNewFile();
			} catch (IOException e){
				Logging.logError(TAG,sFileName + " is NOT existed, and FAILED to create");
			}

			// The write is tried even when createNewFile threw, because FileOutputStream creates
			// the file itself when it can.
			OutputStream output = null;
			//Fill file with default value - empty Json
			try{
			output = new FileOutputStream(mAppsversionFile);

			output.write("{}".getBytes());
			output.flush();
			}catch (IOException e){
				Logging.logError(TAG,"FAILED to create empty jsonfile in Storage");
			} finally{
				if(output !=null){
					try{
						output.close();
					} catch (IOException e){
						Logging.logError(TAG,"OutputStream FAILED to close when create file in Storage");
					}
				}
			}

		}
	}

	/**
	 * Never returns null; content that does not parse as JSON yields an empty object and the file
	 * is deleted. A file that cannot be read yields an empty object and is kept.
	 */
	protected static JSONObject getFileInJSONFromStorage(String sFileName){
		FileInputStream fIS = null;
		String sContent = null;
		//Read file
		File mFile = new File(sFileName);
		try{
			fIS = new FileInputStream(mFile);
			FileChannel fc = fIS.getChannel();
			// Maps the whole file read-only and decodes it with the default charset. An empty file
			// gives "", which org.json rejects, so the file is deleted below and {} is returned.
			MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0,  fc.size());
			sContent = Charset.defaultCharset().decode(bb).toString();
		}catch (IOException e){
			Logging.logError(TAG,"FAILED to read file from Storage");
		} finally{
			if (fIS !=null){
				try{
					fIS.close();
				} catch(IOException e){
					Logging.logError(TAG,"FileInputStream FAILED to close when read file from Storeage");
				}
			}
		}

		//Check for validate json and return
		JSONObject fileJSONObject = new JSONObject();
		try{
			// sContent is still null only when the read threw; in that case an empty object is
			// returned and the file is kept.
			if (sContent != null) fileJSONObject = new JSONObject(sContent);
		} catch(JSONException e){
			mFile.delete();
			Logging.logError(TAG,"file fetched from Storage is NOT in JSON format, file deleted");
		}
		return fileJSONObject;
	}

	/**
	 * Serializes the whole object and replaces the file's contents with it. Creating the file
	 * first is optional, because FileOutputStream creates it anyway.
	 */
	protected static void saveFileInJSONToStorage(JSONObject fileJSONObject, String sFileName){
		//Create file if not existed

		File mFile = new File(sFileName);
		if (!mFile.exists()){
			try{
				mFile.createNewFile();
			} catch(IOException e){
				Logging.logError(TAG,"FAILED to create file when save a non-existent file to Storage");
			}
		}

		//Turn to byte[]
		String sData = fileJSONObject.toString();
		// This array is both the stream's source and its read buffer. ByteArrayInputStream copies
		// bytes onto themselves at the same offsets, so the first read returns every byte
		// unchanged and the next returns -1.
		byte[] buffer = sData.getBytes();
 
		//Write to storage
		InputStream in = null;
		OutputStream out = null;
 
      	try {
 
         	in = new ByteArrayInputStream(buffer);
         	// FileOutputStream truncates the file, so shorter JSON leaves no trailing bytes from
         	// the older content.
         	out = new FileOutputStream(sFileName);
 
         	int sz = 0;
         	while((sz = in.read(buffer)) != -1){
            	out.write(buffer, 0, sz);
         	}
         	out.flush();
 
      	} catch (Exception e){
      		Logging.logError(TAG,"FAILED to save file to Storage");
      	} finally{
         	if(out != null){
            	try{
            		out.close();
            	} catch(IOException e){
            		Logging.logError(TAG,"OutputStream FAILED to close when save file in Storage");
            	}
         	}
         	if(in != null){
 	        	try  {
    	        	in.close();
            	} catch(IOException e) {
            		Logging.logError(TAG,"InputStream FAILED to close when save file in Storage");
            	}
         	}
      	}
	}

	/**
	 * Copies an APK asset into the app's private files via openFileOutput, named by the last path
	 * segment. For example, "data/levels/a.bin" becomes "a.bin". Returns false when opening,
	 * reading or writing throws, otherwise true.
	 */
	protected static Boolean copyFileFromApkToExternalStorage(String sFilePath){
		String sFileName;
		// Turn raw filePath into fileName for read and write operation
		if(sFilePath.contains("/")){
			int nIndex = sFilePath.lastIndexOf("/");
			sFileName = sFilePath.substring(nIndex+1);
		}else{
			// Trimming applies only to paths without a slash; the substring branch keeps
			// surrounding spaces.
			sFileName = sFilePath.trim();
		}
		
		// delete old file if already existed
		File newFile = new File(sFileName);
		if(newFile.exists()) {
			Logging.log(TAG, "Output file existed: " + sFilePath + ". Deleting it....");
			newFile.delete();
		}

		Logging.log(TAG, String.format("copyFileFromApkToExternalStorage(%s) -> method called.", sFilePath));

		InputStream in = null;
		OutputStream out = null;

		try {
			in = UnityPlayer.currentActivity.getAssets().open (sFilePath);
			// Mode 0 is private mode, which truncates any existing file of that name in the files
			// folder.
			out = UnityPlayer.currentActivity.openFileOutput (sFileName, 0);
			
			// Copies in 1 KB chunks and writes only the count each read returns, so the last
			// partial chunk is not padded.
			byte[] buffer = new byte[1024];
			int read;
			
			while((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
		} catch (IOException e){
			Logging.logError(TAG, "value for PlaysetData FAILED to be written into temp-file", e);
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch(Exception ex){}
			}
			if(out != null) {
				try {
					out.close();
				} catch(IOException e) {
					Logging.logError(TAG, "OutputStream of tempfile FAILED to close", e);
				}
			}
		}
		return true;
	}
	
	/**
	 * Same naming and output as the asset copy, but the source is the expansion zip entry, loaded
	 * fully into memory before writing starts.
	 */
	protected static Boolean copyFileFromExpansionFileToExternalStorage(String sFilePath) {
		String sFileName;
		if(sFilePath.contains("/")){
			int nIndex = sFilePath.lastIndexOf("/");
			sFileName = sFilePath.substring(nIndex+1);
		}else{
			sFileName = sFilePath.trim();
		}
		
		// delete old file if already existed
		File newFile = new File(sFileName);
		if(newFile.exists()) {
			Logging.log(TAG, "Output file existed: " + sFilePath + ". Deleting it....");
			newFile.delete();
		}

		Logging.log(TAG, String.format("copyFileFromApkToExternalStorage(%s) -> method called.", sFilePath));

		InputStream in = null;
		OutputStream out = null;

		try {
			byte[] bytes = readFileFromExpansionFile(sFilePath);
			// Null when the zip or the entry cannot be read; handled like a failed read.
			if (bytes == null) throw new IOException(sFilePath + " could not be read from the expansion file");
			in = new ByteArrayInputStream(bytes);
			out = UnityPlayer.currentActivity.openFileOutput(sFileName, 0);

			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
			out.flush();
		} catch (IOException e) {
			Logging.logError(TAG, "value for PlaysetData FAILED to be written into temp-file", e);
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Logging.logError(TAG, "OutputStream of tempfile FAILED to close", e);
				}
			}
		}
		return true;
	}
	
	/**
	 * Checks for "assets/" plus filePath in the main expansion zip for the current version code.
	 * The descriptor is closed at once because only its presence matters. A missing entry or an
	 * IOException gives false.
	 */
	protected static Boolean fileExistsInExpansionFile(String filePath){
		int versionCode = getVersionCode();
		String fileInZipPath = "assets/" + filePath;
		try {
			// Passes the app's version code as the main version and 0 as the patch version, so
			// only the main expansion file is searched.
			ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(UnityPlayer.currentActivity, versionCode, 0);
			AssetFileDescriptor fileDescriptor = expansionFile.getAssetFileDescriptor(fileInZipPath);
			if (fileDescriptor != null) {
				fileDescriptor.close();
				return true;
			}
		} catch(IOException e) {
			Logging.logError(TAG, "Exception while trying to get the expansion file.", e);
		}
		return false;
	}
	
	/**
	 * Reads an APK asset fully through a buffered stream in 1 KB chunks; returns null when opening
	 * or reading throws.
	 */
	protected static byte[] readFileFromApk(String filePath) {
		byte[] byteArray = null;
		InputStream bis = null;
		ByteArrayOutputStream buffer = null;
		try {
			bis = new BufferedInputStream(UnityPlayer.currentActivity.getAssets().open(filePath));
			buffer = new ByteArrayOutputStream();

			byte[] readBuffer = new byte[1024];
			int read;
			while ((read = bis.read(readBuffer)) != -1) {
				buffer.write(readBuffer, 0, read);
			}
			buffer.flush();

			byteArray = buffer.toByteArray();
		} catch (IOException e) {
			Logging.logError(TAG, "value for PlaysetData FAILED to be written into temp-file", e);
			return null;
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch(Exception ex){}
			}
			if(buffer != null) {
				try {
					buffer.close();
				} catch(IOException e) {
					Logging.logError(TAG, "OutputStream of tempfile FAILED to close", e);
				}
			}
		}
		return byteArray;
	}

	/**
	 * Returns the bytes of "assets/" plus filePath from the main expansion zip, or null when the
	 * zip cannot be opened or reading the entry throws.
	 */
	protected static byte[] readFileFromExpansionFile(String filePath) {

		int versionCode = getVersionCode();
		String fileInZipPath = "assets/" + filePath;

		ZipResourceFile expansionFile = null;
		try {
			expansionFile = APKExpansionSupport.getAPKExpansionZipFile(UnityPlayer.currentActivity, versionCode, 0);
		} catch (IOException e) {
			Logging.logError(TAG, "Exception while trying to get the expansion file.", e);
		}

		if (expansionFile != null) {
			InputStream inputStream = null;
			ByteArrayOutputStream buffer = null;
			try {
				inputStream = expansionFile.getInputStream(fileInZipPath);

				buffer = new ByteArrayOutputStream();

				int nRead;
				byte[] data = new byte[1024];
				while ((nRead = inputStream.read(data)) != -1) {
					buffer.write(data, 0, nRead);
				}
				buffer.flush();
				// Returning inside the try still runs the finally block, so both streams are
				// closed before the array reaches the caller.
				return buffer.toByteArray();
			} catch (IOException e) {
				Logging.logError(TAG, "Exception while trying to read " + fileInZipPath + " from expansion file.", e);
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception ex) {
					}
				}
				if (buffer != null) {
					try {
						buffer.close();
					} catch (Exception e) {
					}
				}
			}
		}

		return null;
	}

	/**
	 * Falls back to 0 when the package lookup throws, and that 0 is then used as the expansion
	 * main version.
	 */
	private static int getVersionCode() {
		int versionCode = 0;
		try {
			PackageInfo pInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (Exception ex) {}

		return versionCode;
	}
	
}
