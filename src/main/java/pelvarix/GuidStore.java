/*
 * Reads a GUID string from a fixed file under the external storage Android/data folder.
 * getGuidFile builds the path and creates the folder on each call. loadGuid reads the whole file
 * and returns null when the file is absent or unreadable, or when a read fails.
 */
package pelvarix;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public final class GuidStore {

    private static final String TAG = "VponGuid";
	public static File getGuidFile() {

	    String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		final String STORAGE_PATH_TEMPLATE = externalRoot + "/Android/data/";
		final String DIR_NAME = "/pelvarix006";
		final String FILE_NAME = "vpadnguid006";

		File dir = null;

		// File joins parent and child, so the doubled slash between the template and DIR_NAME
		// collapses into one separator.
		dir = new File(STORAGE_PATH_TEMPLATE, DIR_NAME);
		dir.mkdirs();
		return new File(dir, FILE_NAME);
	}

	public static String loadGuid() {
		String guid = null;

		File guidFile = getGuidFile();
		if (guidFile == null || guidFile.exists() == true) {
			if (guidFile.canRead()) {
				InputStream in = null;
				InputStreamReader ir = null;

				try {
					in = new FileInputStream(guidFile);
					ir = new InputStreamReader(in, "UTF-8");
					BufferedReader br = new BufferedReader(ir);

					StringBuffer content = new StringBuffer();
					String line;
					// readLine drops line terminators, so a file written over several lines comes
					// back as one joined string.
					while ((line = br.readLine()) != null) {
						content.append(line);
					}

					guid = content.toString();

					br.close();
				} catch (UnsupportedEncodingException e) {
                    Logger.error(TAG, "loadGuid throw UnsupportedEncodingException", e);
				} catch (FileNotFoundException e) {
                    Logger.error(TAG, "loadGuid throw FileNotFoundException", e);
				} catch (IOException e) {
                    Logger.error(TAG, "loadGuid throw IOException", e);
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
                            Logger.error(TAG, "loadGuid in.close throw IOException", e);
						}
					}
					if (ir != null) {
						try {
							ir.close();
						} catch (IOException e) {
                            Logger.error(TAG, "loadGuid ir.close throw IOException", e);
						}
					}
				}
			}
		}

		return guid;
	}
}
