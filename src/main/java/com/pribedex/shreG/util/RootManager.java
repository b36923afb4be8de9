/*
 * Runs shell commands through a su process and records whether su works. checkRooted must run
 * first: it starts su with no commands and stores the outcome in isRooted. Each cmd overload
 * returns false without starting a process until that flag is true.
 */
package com.pribedex.shreG.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class RootManager {
	public static boolean isRooted = false;
	
	public static boolean checkRooted(){
		return isRooted = runCmds(null);
	}
	
	/**
	 * Commands are written exactly as given, so each needs its own trailing newline. Without one,
	 * it runs into the next command or the final exit. Success means the process ended with any
	 * exit code other than 255.
	 */
	private static boolean runCmds(String[] cmds){
		Process p = null;
		DataOutputStream os = null;
		boolean isSu = false;
		try{
			p = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(p.getOutputStream());
			
			if(cmds != null){
				for(String tmpCmd : cmds){
					os.writeBytes(tmpCmd);
					os.flush();
				}
			}
			os.writeBytes("exit\n");
			os.flush();
		} catch (IOException e) {
			e.printStackTrace();
			if (p != null)
				p.destroy();
			return false;
		} finally {
		      try {
			    if (os != null)
			      os.close();
			  } catch (IOException e) {
				  e.printStackTrace();
			  }
		}
		
		if(p != null){
			try {
				p.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the interrupt flag so callers can still see the interruption.
				Thread.currentThread().interrupt();
				p.destroy();
				return false;
			}
		}
		
		if(p.exitValue() != 255){
			isSu = true;
		}
		// Releases the process and its streams.
		p.destroy();
		return isSu;
	}
	
	
	public static boolean cmd(String cmd){
		boolean isOk = false;
		String[] cmds = new String[1];
		cmds[0] = cmd;
		if(isRooted){
			isOk = runCmds(cmds);
		}
		return isOk;
	}
	
	public static boolean cmd(String[] cmds){
		boolean isOk = false;
		if(isRooted){
			isOk = runCmds(cmds);
		}
		return isOk;
	}
	
	/*
	 *  runs every command in the list
	*/
	public static boolean cmd(Vector<String> cmdList){
		boolean isOk = false;
		String[] cmds = new String[cmdList.size()];
		cmdList.toArray(cmds);
		if(isRooted){
			isOk = runCmds(cmds);
		}
		return isOk;
	}
}
