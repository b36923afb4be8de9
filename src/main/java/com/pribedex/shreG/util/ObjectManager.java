package com.pribedex.shreG.util;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectManager {
    private File filePath;
    private ObjectInputStream ois = null;
    private ObjectOutputStream oos = null;

    public ObjectManager(){}

    public ObjectManager(String dst){
        filePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/test", dst);
        if (!filePath.exists()) {
            filePath.mkdirs();
        }
    }

    public boolean setPath(String path){
        filePath = new File(path);
        return filePath.exists();
    }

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
        try{
            File backupFile = new File(filePath, fileName);
            ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(backupFile)));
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
                if(ois != null){
                    ois.close();
                }
            }catch(IOException e){

            }
        }
        return data;
    }
    public void save(String fileName, Object data){
        try{
            File backupFile = new File(filePath, fileName);
            oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(backupFile)));
            oos.writeObject(data);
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
    }
}
