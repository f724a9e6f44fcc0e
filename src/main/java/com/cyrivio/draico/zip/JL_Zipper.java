/*
 * Packs a folder into a zip file and unpacks a zip file into a folder, and copies members of the
 * app's expansion files from external storage into local folders. unzipDicts and unzipIndexes each
 * read one inner zip from the patch expansion file into memory, write it under CommonValues.BASE,
 * unpack it there with decompressFolder and then delete the temporary zip. unzipModels instead
 * writes each named member of the main expansion file unchanged into the RModels folder. All byte
 * copying goes through the private copy helper, and the three unzip methods log failures instead
 * of throwing them.
 */
package com.cyrivio.draico.zip;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.cyrivio.draico.common.CommonValues;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Holds only static methods and keeps no state between calls.
 */
public class JL_Zipper {

    /**
     * Wraps both paths in File objects and hands them to the File overload.
     */
    public static void compressFolder(String source, String destination, boolean inclFolder)
            throws FileNotFoundException,IOException{compressFolder(new File (source), new File (destination), inclFolder);}

    /**
     * Writes source as destination/<source name>.zip, and destination must already be a folder or
     * FileOutputStream throws. With inclFolder true and source "/sd/a/docs", rootFolder is
     * "/sd/a/", so entries read "docs/", "docs/x.txt". With it false, rootFolder is "/sd/a/docs/",
     * so entries read "x.txt".
     */
    public static void compressFolder(File source, File destination, boolean inclFolder)
            throws FileNotFoundException,IOException{
        String rootFolder;
        if (inclFolder){rootFolder=source.getPath().substring(0,source.getPath().lastIndexOf(source.getName()));}
        else{rootFolder=source.getPath()+"/";}
        String destfile = destination.getPath()+"/"+source.getName()+".zip";
        FileOutputStream fos = new FileOutputStream(destfile);
        ZipOutputStream zos = new ZipOutputStream(fos);
        zipFiles(source,zos,rootFolder);
        // Closing the zip stream writes the zip's central directory and also closes fos.
        zos.close();
    }



    public static void decompressFolder(String source, String destination)
            throws FileNotFoundException,IOException{decompressFolder(new File(source), new File(destination));}

    /**
     * Unpacks every entry of source beneath destination, which must be an existing folder, or
     * FileNotFoundException is thrown before anything is read.
     */
    public static void decompressFolder(File source, File destination)
            throws FileNotFoundException,IOException{
        if (!destination.isDirectory()){throw  new FileNotFoundException();}
        String dest=destination.getPath();
        // Adds a trailing slash so entry names can be appended directly to the folder path.
        if (!dest.endsWith("/")){dest+="/";}
        FileInputStream fis = new FileInputStream(source);
        ZipInputStream zis = new ZipInputStream(fis);
        ZipEntry ze = zis.getNextEntry();
        while (ze!=null) {
            String entryName = dest + ze.getName();
            // Turns both slash styles into the platform separator, so entries stored with either
            // one land in the right subfolder.
            entryName = entryName.replace('/', File.separatorChar);
            entryName = entryName.replace('\\', File.separatorChar);
            File f = new File(entryName);
            // skip entries that would end up outside the destination folder
            if (!f.getCanonicalPath().startsWith(destination.getCanonicalPath() + File.separator)) {
                zis.closeEntry();
                ze = zis.getNextEntry();
                continue;
            }
            // Directory entries only create folders. A file entry needs its parent folder to exist
            // already, for example from an earlier directory entry.
            if (ze.isDirectory()) {

                f.mkdirs();
                zis.closeEntry();
                ze = zis.getNextEntry();
                continue;
            }
            FileOutputStream fos = new FileOutputStream(entryName);
            // Copies just the current entry, because the zip stream's read reports the end at the
            // entry's end.
            copy(zis, fos);
            zis.closeEntry();
            fos.close();
            ze = zis.getNextEntry();
        }
    }



    /**
     * Copies in to out in blocks of 1024 bytes. read returns -1 at the end of the stream, or of the
     * current zip entry, which ends the copy.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[1024];
        int n;
        // A read into a non-empty buffer returns at least one byte or -1, so the loop stops only
        // at the end.
        while ((n = in.read(b)) > 0) {
            out.write(b, 0, n);
        }
    }

    /**
     * Adds folder to zos recursively; entry names are paths with the rootFolder prefix cut off. A
     * source folder without its trailing slash is shorter than that root and gets no entry.
     */
    private static void zipFiles(File folder, ZipOutputStream zos, String rootFolder) throws IOException{
        String abspath = folder.getPath();
        // Math.min keeps the substring in range when the path is shorter than rootFolder; for the
        // excluded source folder this gives "".
        String relpath = abspath.substring(Math.min(rootFolder.length(), abspath.length()));
        if (!folder.isDirectory()){
            zos.putNextEntry(new ZipEntry(relpath));
            FileInputStream fis = new FileInputStream(folder);
            copy(fis, zos);
            zos.closeEntry();
            fis.close();

        }
        else{
            // An empty relpath marks the root folder that is left out. Other folders get a
            // trailing "/" so ZipEntry treats them as directories.
            if (relpath.length()>0){
                relpath+="/";
                ZipEntry ze = new ZipEntry(relpath);
                zos.putNextEntry(ze);
            }
            File[] files = folder.listFiles();
            for (File f: files){
                zipFiles(f,zos,rootFolder);
            }
        }
    }

    /**
     * Unpacks Dicts.zip from the patch expansion file into CommonValues.BASE. It only logs if the
     * expansion file is absent.
     */
    public static void unzipDicts(Context cnt){
        InputStream is;
        ZipResourceFile zrf;
        byte[] buffer = null;
        BufferedInputStream bs;
        FileOutputStream fos;
        String zipname="Dicts.zip";

        try{
            // The expansion file lives at <external
            // storage>/Android/obb/<package>/patch.84.<package>.obb.
            File fl = new File(Environment.getExternalStorageDirectory() + "/Android/obb/"+cnt.getPackageName()
                    +"/patch.84."+cnt.getPackageName() + ".obb");
            if (!fl.exists()){Log.e("TAG", "Expansion file " + fl.getPath() + " does not exist!");}
            else {
                zrf = new ZipResourceFile(Environment.getExternalStorageDirectory() + "/Android/obb/"+cnt.getPackageName()
                        +"/patch.84."+cnt.getPackageName() + ".obb");
                is = zrf.getInputStream(zipname);
                bs = new BufferedInputStream(is);
                // The whole inner zip is held in memory before it is written out, so memory use
                // grows with its size.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                copy(bs, bos);
                buffer = bos.toByteArray();
                is.close();
                bs.close();

                fos = new FileOutputStream(new File(CommonValues.BASE+ zipname));
                fos.write(buffer);
                fos.flush();
                fos.close();

                // Unpacks into BASE itself; the dictionary folder comes from the paths inside the
                // zip. The temporary zip is removed afterwards.
                decompressFolder(CommonValues.BASE + zipname, CommonValues.BASE);
                    new File(CommonValues.BASE + zipname).delete();
            }
        }

        catch(Exception e){Log.e("TAG",Log.getStackTraceString(e));}
    }

    /**
     * Does the same steps as unzipDicts for the Indexes.zip member.
     */
    public static void unzipIndexes(Context cnt){
        InputStream is;
        ZipResourceFile zrf;
        byte[] buffer = null;
        BufferedInputStream bs;
        FileOutputStream fos;
        String zipname="Indexes.zip";

        try{
            File fl = new File(Environment.getExternalStorageDirectory() + "/Android/obb/"+cnt.getPackageName()
                    +"/patch.84."+cnt.getPackageName() + ".obb");
            if (!fl.exists()){Log.e("TAG", "Expansion file " + fl.getPath() + " does not exist!");}
            else {
                zrf = new ZipResourceFile(Environment.getExternalStorageDirectory() + "/Android/obb/"+cnt.getPackageName()
                        +"/patch.84."+cnt.getPackageName() + ".obb");
                is = zrf.getInputStream(zipname);
                bs = new BufferedInputStream(is);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                copy(bs, bos);
                buffer = bos.toByteArray();
                is.close();
                bs.close();

                fos = new FileOutputStream(new File(CommonValues.BASE+ zipname));
                fos.write(buffer);
                fos.flush();
                fos.close();

                decompressFolder(CommonValues.BASE + zipname, CommonValues.BASE);
                new File(CommonValues.BASE + zipname).delete();
            }
        }

        catch(Exception e){Log.e("TAG",Log.getStackTraceString(e));}
    }

    /**
     * For each name, copies that member of the main expansion file to <external
     * storage>/data/Jlex/RModels/<name> without unpacking it.
     */
    public static void unzipModels(Context cnt, ArrayList<String> arr){

        InputStream is;
        ZipResourceFile zrf;
        byte[] buffer = null;
        BufferedInputStream bs;
        FileOutputStream fos;

        // Each name has its own try, so one failed member does not stop the rest.
        for (String name: arr){
            try{
                File fl = new File(Environment.getExternalStorageDirectory() + "/Android/obb/"+cnt.getPackageName()
                        +"/main.30."+cnt.getPackageName() + ".obb");
                // A missing main expansion file returns at once and skips all remaining names.
                if (!fl.exists()){
                    Log.e("TAG", "Expansion file " + fl.getPath() + " does not exist!");
                    return;
                }
                else {
                    zrf = new ZipResourceFile(Environment.getExternalStorageDirectory() + "/Android/obb/"+cnt.getPackageName()
                            +"/main.30." + cnt.getPackageName() + ".obb");
                    is = zrf.getInputStream(name);
                    bs = new BufferedInputStream(is);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    copy(bs, bos);
                    buffer = bos.toByteArray();
                    is.close();
                    bs.close();

                    // The RModels folder must already exist for this write; otherwise the
                    // exception is only logged.
                    fos = new FileOutputStream(new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                            +"/data/Jlex/RModels/"+name));
                    fos.write(buffer);
                    fos.flush();
                    fos.close();
                }
            }

            catch(Exception e){Log.e("TAG",Log.getStackTraceString(e));}
        }

    }


}
