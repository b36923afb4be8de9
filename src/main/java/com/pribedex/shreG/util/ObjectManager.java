/*
 * Saves and loads single Java-serialized objects as files in the directory held in filePath. The
 * constructors or setPath choose that directory, and load(path, fileName) replaces it as well, so
 * each later load or save uses whichever directory was set last. Loading accepts only primitive
 * arrays and classes from java.lang, java.util and the app's record package. I/O and class errors
 * end as null from load or false from save.
 */
package com.pribedex.shreG.util;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public class ObjectManager {
    private File filePath;
    /**
     * Each load or save replaces these streams, so they hold only the stream of the latest call.
     */
    private ObjectInputStream ois = null;
    private ObjectOutputStream oos = null;

    public ObjectManager(){}

    public ObjectManager(String dst){
        // Points at a folder named dst inside a test folder on external storage, creating it and
        // any missing parents.
        filePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/test", dst);
        if (!filePath.exists()) {
            filePath.mkdirs();
        }
    }

    /**
     * Creates nothing, unlike the constructor. filePath is replaced whether or not the path
     * exists, and the return value only reports whether it exists.
     */
    public boolean setPath(String path){
        filePath = new File(path);
        return filePath.exists();
    }

    /**
     * Returns null without reading anything when path does not exist. The new path stays in
     * filePath either way.
     */
    public Object load(String path, String fileName){
    	filePath = new File(path);
        Object data = null;
        if(filePath.exists() == false){
            return data;
        }
        data = load(fileName);
        return data;
    }

    public Object load(String fileName){
        Object data = null;
        InputStream in = null;
        try{
            File backupFile = new File(filePath, fileName);
            in = new BufferedInputStream(new FileInputStream(backupFile));
            ois = new ObjectInputStream(in) {
                // Only the app's records and the java.lang and java.util types that hold them are
                // read; any other class in the file stops the load.
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Strips the array-of-object marker, so "[Ljava.lang.String;" is checked as
                    // "java.lang.String". pkg is the text before the last dot, or empty for a
                    // class with no package.
                    String name = desc.getName().replaceFirst("^\\[+L(.*);$", "$1");
                    String pkg = name.substring(0, Math.max(name.lastIndexOf('.'), 0));
                    // Primitive arrays such as "[I" or "[[B" pass the first test.
                    if (!name.matches("\\[+[ZBCSIJFD]") && !pkg.equals("java.lang") && !pkg.equals("java.util")
                            && !pkg.equals("com.pribedex.shreG.db.record")) {
                        throw new InvalidClassException(desc.getName(), "not a saved record type");
                    }
                    return super.resolveClass(desc);
                }
            };
            data = ois.readObject();
            return data;
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }catch(IOException e){
            e.printStackTrace();
        }catch(ClassNotFoundException e){
            e.printStackTrace();
        }finally{
            try{
                // The file stream is closed even when the stream header could not be read.
                if(in != null){
                    in.close();
                }
            }catch(IOException e){

            }
        }
        return data;
    }
    /**
     * Writes data to fileName in the current directory and overwrites any existing file. An object
     * that is not serializable raises an IOException, so the method returns false.
     */
    public boolean save(String fileName, Object data){
        try{
            File backupFile = new File(filePath, fileName);
            oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(backupFile)));
            oos.writeObject(data);
            // Flushed here, so a failed write is reported rather than lost in close.
            oos.flush();
            return true;
        }catch(FileNotFoundException e){

        }catch(IOException e){

        }finally{
            try{
                if(oos != null){
                    oos.close();
                }
            }catch(IOException e){

            }
        }
        return false;
    }
}
