/*
 * Keeps the CSS blocks for one UI and rebuilds the injected stylesheet from them after each add or
 * remove. Each write sorts the list by sort order, joins the block texts and passes the result to
 * setStyles. While writing is switched off, changes only update the list; switching it back on
 * writes once.
 */
package com.evleren.panel.lib.vaadin;

import com.vaadin.ui.UI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.cssinject.CSSInject;

public class CSSManager extends CSSInject{
	
	private static final Logger logger = LoggerFactory.getLogger(CSSManager.class);
	
	/**
	 * Starts true, so each change is written to the page straight away.
	 */
	private boolean writeCSS=true;
	
	private static final long serialVersionUID = 1L;
	
	private List<CSSBlock> cssBlocks = new ArrayList<>();

	public CSSManager(UI target) {
		super(target);
	}
	
	public synchronized void addCSSBlock(CSSBlock cssBlock){
		logger.debug("Adding css block:{}",cssBlock);
		cssBlocks.add(cssBlock);
		writeCSS();
	}
	
	public boolean isWriteCSS() {
		return writeCSS;
	}

	public void setWriteCSS(boolean writeCSS) {
		this.writeCSS = writeCSS;
		// Writes out any changes made while writing was switched off.
		if(writeCSS){
			this.writeCSS();	
		}		
	}

	public synchronized void addCSSBlocks(Set<CSSBlock> cssBlocks){
		logger.debug("Adding css blocks:{}",cssBlocks);
		this.cssBlocks.addAll(cssBlocks);
		writeCSS();
	}
	
	public synchronized void removeCSSBlock(CSSBlock cssBlock){
		logger.debug("Removing css block:{}",cssBlock);
		// CSSBlock does not override equals, so only the same instance is removed, not a block
		// with equal text.
		cssBlocks.remove(cssBlock);
		writeCSS();
	}
	
	public synchronized void removeCSSBlocks(Set<CSSBlock> cssBlocks){
		logger.debug("Removing css blocks:{}",cssBlocks);
		this.cssBlocks.removeAll(cssBlocks);
		writeCSS();
	}
	
	public List<CSSBlock> getCSSBlocks(){
		// Returns the internal list itself, and changes made through it are not written until the
		// next writeCSS call.
		return cssBlocks;
	}
	
	public synchronized void writeCSS(){
		
		if(!writeCSS){
			return;
		}

		// Sorting happens in place before every write, so blocks with orders 5 and 1 are written
		// as the 1 block first.
		Collections.sort(cssBlocks);
		
		String cssString = getCSSString();
		
		logger.debug("Writing css: {}",cssString);
		
		setStyles(cssString);
	}
	
	private synchronized String getCSSString(){
		
		String output = "";
		
		if(cssBlocks.size()>0){
			StringBuilder sb = new StringBuilder();
			
			// Every block is followed by a space, so blocks "a{}" and "b{}" give "a{} b{} ".
			for(CSSBlock block :  cssBlocks){
				sb.append(block.getCss());
				sb.append(" ");
			}
			
			output = sb.toString();
			
			return output;
		}
		
		return output;
	}

}
