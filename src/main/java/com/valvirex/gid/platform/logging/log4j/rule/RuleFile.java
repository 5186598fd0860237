package com.valvirex.gid.platform.logging.log4j.rule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * This class represents a rule file. It keeps the location of the file and
 * reads it line by line.
 * 
 * 
 */
public class RuleFile {

	private File file;
	
	private String ruleFileName = null;
	
	private BufferedReader fileReader;
	
	
	/**
	 * Constructor for RuleFile
	 */
	public RuleFile(String ruleFileName) {
		initialize(ruleFileName);
	}

	/**
	 * Initialize this object from the given rule file name.
	 */
	private void initialize(String ruleFileName) {
		// A null name leaves the earlier file and name in place, so setRuleFileName(null) keeps
		// the previous file.
		if (ruleFileName != null) {
			file = new File(ruleFileName);
			if (file != null) {
				// The path is resolved against the current working directory at this point and is
				// kept only for messages.
				this.ruleFileName = file.getAbsolutePath(); // This will be set only if it's not null
			} 
		}
	}
	
	/**
	 * Getter for ruleFileName
	 * 
	 * @return the ruleFileName
	 */
	public String getRuleFileLocation() {
		return ruleFileName;
	}

	/**
	 * setter for ruleFileName
	 * 
	 * @param ruleFileName the ruleFileName to set
	 */
	public void setRuleFileName(String ruleFileName) {
		initialize(ruleFileName);
	}

	/**
	 * This method will open the file to read line by line
	 * 
	 * @throws FileNotFoundException 
	 */
	public void open() throws FileNotFoundException {
		// Each call makes a new reader without closing the previous one, so close must be called
		// after each load.
		fileReader = new BufferedReader(new FileReader(file));
	}

	/**
	 * This method will close the file after done with reading it
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		if (fileReader != null) {
			fileReader.close();
		}
	}

	/**
	 * This method will read a line from the rule file and move to the next line.
	 * 
	 * @throws IOException
	 */
	public String getNextLine() throws IOException {
		String nextLine = null;
		if (fileReader != null) {
			// This returns null at end of file and also when no reader was opened.
			nextLine = fileReader.readLine();
		}
		return nextLine;
	}
	
}
