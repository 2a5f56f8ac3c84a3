/*
 * Extracts ZIP data to disk and writes directory trees into ZIP files. unzipStream copies the
 * first file entry of a stream to a given file and opens an error screen on failure. unzipFile
 * expands every entry of a ZIP file under a target directory. zip walks a directory recursively
 * through addToZip.
 */
package app.bible.core;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import com.raltetra.bible.ErrorActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {


    /**
     * Directory entries are skipped and only the first file entry is written, to testFile whatever
     * the entry's name; testFile is overwritten. The stream is closed only on success.
     */
    public static void unzipStream(ZipInputStream zin, String destDir, File testFile, final Context context) {
        try {

            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                Log.v("Decompress", "Unzipping " + ze.getName());

                if (ze.isDirectory()) {
                    zin.closeEntry();
                    continue;
                }

                FileOutputStream fout = new FileOutputStream(testFile);

                byte[] buffer = new byte[4096];
                int n;
                while ((n = zin.read(buffer)) > 0) {
                    fout.write(buffer, 0, n);
                }

                zin.closeEntry();
                fout.close();
                // only the first file entry is extracted
                break;
            }

            zin.close();

        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);

            // On any failure, free space on the volume holding testFile is measured to tell the
            // user whether storage is nearly full.
            StatFs stat = new StatFs(testFile.getPath());

            long bytesAvailable = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
                    ? stat.getBlockSizeLong() * stat.getAvailableBlocksLong()
                    : (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();

            // 10 MiB or less counts as full, e.g. 10485760 bytes divides to 10 and sets diskfull.
            boolean diskfull = bytesAvailable / (1024 * 1024) <= 10;

            Intent i = new Intent(context, ErrorActivity.class);
            i.putExtra(ErrorActivity.ErrorActivityCompanion.getTitleExtraKey(), "DECOMPRESSION ERROR");
            i.putExtra(ErrorActivity.ErrorActivityCompanion.getMessageExtraKey(), (diskfull ? "- NO SPACE ON INTERNAL/EXTERNAL STORAGE\n\n" : "") + "- " + e.getMessage());
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(i);
        }
    }

    /**
     * Returns true when every entry was written and false on any IOException; a SecurityException
     * from the path check is not caught and reaches the caller.
     */
    public static boolean unzipFile(File zipFile, File targetDirectory) {
        BufferedInputStream is = null;
        try {
            targetDirectory.mkdirs();
            ZipFile zip = new ZipFile(zipFile, ZipFile.OPEN_READ);
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();

                File destinationPath = new File(targetDirectory, entry.getName());

                // Rejects any entry whose canonical path falls outside the target directory, e.g.
                // one named ../x.
                if(!destinationPath.getCanonicalPath().startsWith(targetDirectory.getCanonicalPath())) {
                    throw new SecurityException("Bad file - potential security attack attempt detected!");
                }

                // Creates the entry's parent folders; a directory entry itself is then skipped.
                destinationPath.getParentFile().mkdirs();
                if (entry.isDirectory()) continue;

                is = new BufferedInputStream(zip.getInputStream(entry));
                int read = 0;
                byte[] buffer = new byte[8192];
                FileOutputStream fos = new FileOutputStream(destinationPath);
                BufferedOutputStream dest = new BufferedOutputStream(fos);
                while ((read = is.read(buffer)) != -1)
                    dest.write(buffer, 0, read);
                // Each entry's output is flushed and closed before the next entry is opened.
                dest.flush();
                dest.close();
            }
            if (is != null) {
                is.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }



    /**
     * Writes every file under dir into zipFile. Entry names are relative to dir, under rootName/
     * when rootName is given.
     */
    public static void zip(File dir, String rootName, File zipFile) throws IOException {
        // try-with-resources closes the stream, which finishes the archive even when adding a file
        // throws.
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
            addToZip(out, dir, rootName == null ? "" : rootName + "/");
        }
    }

    private static void addToZip(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        // listFiles returns null for a path that is not a directory or on an I/O error, and such a
        // dir adds nothing.
        if (files == null) return;
        // One buffer is reused for every file at this level.
        byte[] buffer = new byte[8192];
        for (File f : files) {
            if (f.isDirectory()) {
                // Directories get no entry of their own, only their files do, named with the
                // accumulated path, so empty folders are left out of the archive.
                addToZip(out, f, prefix + f.getName() + "/");
                continue;
            }
            out.putNextEntry(new ZipEntry(prefix + f.getName()));
            try (FileInputStream in = new FileInputStream(f)) {
                int len;
                while ((len = in.read(buffer)) > 0) out.write(buffer, 0, len);
            }
            out.closeEntry();
        }
    }
}
