/*
 * Base checked exception for the app, with the four standard Throwable constructors plus
 * saveErrorLog, which appends the stack trace of a given exception to errorlog.txt in an mm/Log
 * folder under the external storage root. The file is written only when external storage reports
 * MEDIA_MOUNTED. Otherwise path stays empty and nothing is written. Any failure while logging is
 * printed rather than thrown, so the caller gets no exception from saveErrorLog.
 */
package com.valnovio.mm.exception;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class BaseException extends Exception{

	private static final long serialVersionUID = 1L;
	
	protected static final boolean Debug = false;
	
	public BaseException()
	{
		super();
	}
	
	public BaseException(String message)
	{
		super(message);	
	}
	
	/**
	 * 基类异常抛出， 
	 * @param cause - the cause (which is saved for later retrieval by the Throwable.getCause()).
	 * 		(A null value is permitted, and indicates that the cause is nonexistent or unknown.)
	 */
	public BaseException(Throwable cause)
	{
		super(cause);
	}

	public BaseException(String message, Throwable cause) {
		super(message, cause);
	}

	public void saveErrorLog(Exception exception)
	{
		String fileName = "errorlog.txt";
        String path = "";
        FileWriter fw = null;
        PrintWriter pw = null;
        try
        {
	        // Without mounted storage, path keeps its empty value and the guarded block below is
	        // skipped.
	        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
	        {
	                String sdRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
	                String dir = "/mm/Log/";
	                
	                File fileDir = new File(sdRoot + dir);
	                if(!fileDir.exists())
	                {
	                        // The mkdirs result is not checked. If the folder is still absent,
	                        // createNewFile below throws IOException, which the catch prints.
	                        fileDir.mkdirs();
	                }
	                path = sdRoot + dir + fileName;
	        }
	        
	        if(!path.equals(""))
	        {
	                File file = new File(path);
	                if(!file.exists())
	                {
	                	file.createNewFile();
	                }
	               
	                // The file is opened in append mode, so each call adds its trace after the
	                // earlier ones instead of replacing the file.
	                fw = new FileWriter(file, true);
	                pw = new PrintWriter(fw);
	            	exception.printStackTrace(pw);
	            	pw.close();
	                fw.close();
	        }
        }catch(Exception e)
        {
                e.printStackTrace();
        }finally
    	{
    		if(pw != null)
    		{
    			pw.close();
    		}
    		if(fw != null)
    		{
    			try
				{
        			fw.close();
				} catch (IOException e)
				{
					
				}
    		}
    	}
    }
}
