package com.dalnonex.makeapptouchtestable.instrument;

import com.dalnonex.lib.common.io.file.util.FileOperations;
import com.dalnonex.lib.common.io.file.util.TextFileReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for:
 * 	- Reading the activity class file
 * 	- Adding onNewIntent method, if it doesn't exist, to activity class, or 
 *    proceeding to next step it exists
 *  - Writing out the new file
 *  - Backup old file and restoring it on an error
 */
public class ActivityConfigurer {
	
	protected String backupRoot;
	protected String activityFile;
	protected String activityClassName;
	
	// Object to log messages to console.
	protected MessageLogger logger;
	
	private static Log log = LogFactory.getLog(ActivityConfigurer.class);

	protected static final String lineSeparator = System.getProperty("line.separator");
	
	public ActivityConfigurer(String backupRoot, String activityFile,
			String activityClassName, MessageLogger logger) {

		this.backupRoot = backupRoot;
		this.logger = logger;
		this.activityFile = activityFile;
		this.activityClassName = activityClassName;
		
	}
	
	public String getBackupRoot() {
		return backupRoot;
	}

	public void setBackupRoot(String backupRoot) {
		this.backupRoot = backupRoot;
	}

	/**
	 * Throws an InstrumentationException when the file is missing or not both readable and
	 * writable. Reduces the class name to its simple name, e.g. "com.x.MainActivity" becomes
	 * "MainActivity", because configure matches the declaration by simple name.
	 */
	public void prepareActivityFile() throws Exception{
		//Check for read/write permissions for the following
			File f = new File(activityFile);
			InstrumentationUtils.verifyReadWritePermissions(f);
			//Trim off any package from the class file so we can use it directly.
			activityClassName = activityClassName.contains(".")
					? activityClassName.substring(activityClassName.lastIndexOf('.')+1) : activityClassName;

	}

	
	/**
	 * Call prepareActivityFile first. If the file already mentions onNewIntent, nothing is backed
	 * up or written.
	 */
	public void configure() throws Exception{
	
			logger.logVerbose("Will configure following Activity Class File: "+ activityFile);
			log.info("Will configure following Activity Class File: "+ activityFile);
			//TODO: We are still reading the file twice -- Try to read at one place, and reuse.
			String fileString = TextFileReader.readString(new FileInputStream(activityFile), "UTF-8").replace(" ", "");
			if(!fileString.contains(onNewIntentSignature)){
								
				//backup the activity class file
				InstrumentationUtils.backup(backupRoot, activityFile, false);
								
				File f = new File(activityFile);				
				String[] arrActivityLines = FileOperations.readLines(f, "UTF-8").toArray(new String[0]);
				boolean found = false;
				int lineIndex=0;
				// Matching is done without spaces, so "public  class  Main" is found. It also
				// matches any declaration whose name starts with the class name.
				String searchString = ("public class "+ activityClassName).replace(" ", "");
				for(; lineIndex< arrActivityLines.length; lineIndex++ ){
					if(arrActivityLines[lineIndex].replace(" ","").contains(searchString)  &&  !found){
						insertOnNewIntent(arrActivityLines, lineIndex);
						found = true;
						break;
					}
				}
				
				// The backup already exists at this point, but the activity file itself has not
				// been changed.
				if(!found){
					throw new InstrumentationException("InstrumentationException.UnableToConfigureActivityClassFile", 
							new String[] {activityFile} );
				}
				
				// Only write the file if we are not doing a dry run	
								
				if (!InstrumentationUtils.dryRun) {
					TextFileReader.writeString(InstrumentationUtils.join(arrActivityLines, lineSeparator), new FileOutputStream(
							activityFile), "UTF-8");
				}	
			}
			else{
				logger.logVerbose("onNewIntent method is already present in the Activity Class file.");
				log.info("onNewIntent method is already present in the Activity Class file.");
			}
	}
		
	public void restoreBackup() throws Exception {
		InstrumentationUtils.restore(activityFile);
	}
	
	private static final String onNewIntentSnippet = 
			"\n@Override\n" + 
			"public void onNewIntent(android.content.Intent intent) {\n" + 
			"    //Added by DALNONEX TouchTest.\n" +
			"    super.onNewIntent(intent);\n" +
			"    }\n";
	private static final String onNewIntentSignature = "void onNewIntent".replace(" ", "");
	
	/**
	 * The declaration may wrap, for example before extends or implements, so the scan moves
	 * forward to the first line that holds "{".
	 */
	private void insertOnNewIntent(String[] arrActivityLines, int i){
		
		while(!arrActivityLines[i].contains("{")){
			i++;
		}//Which better be the class declaration

		// The snippet goes straight after the opening brace, so it becomes the first member of the
		// class body.
		arrActivityLines[i] = arrActivityLines[i].replace("{", "{"+ lineSeparator + onNewIntentSnippet);
		
	}
	
}
